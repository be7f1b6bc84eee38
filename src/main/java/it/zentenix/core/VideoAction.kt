/*
 * Catalogs the short actions a character can perform in a video. Each constant pairs an Italian
 * title, a length in whole seconds, a VideoActionCategory and an English direction that describes
 * "the character" in the third person. The enum holds only data and no methods. Its constants are
 * not grouped by category in source order: ICE_CREAM comes first, and emotions appear in two
 * separate runs.
 */
package it.zentenix.core

/**
 * Every constant has seconds between 2 and 4. Enum ordinals and values() follow declaration order,
 * and valueOf matches the constant name. Reordering the entries changes ordinals, and renaming one
 * breaks lookups by name, but editing a title or direction affects neither.
 */
enum class VideoAction(val title: String, val seconds: Int, val category: VideoActionCategory, val direction: String) {
    /**
     * Declared first although it belongs to OBJECTS, so it has ordinal 0 and leads values(), ahead
     * of the emotions. The giant hand holding a miniature cone sets the character's small scale,
     * which later directions reuse.
     */
    ICE_CREAM("Riceve gelato", 4, VideoActionCategory.OBJECTS, "A giant human hand enters from the bottom left holding a miniature soft-serve vanilla ice cream cone. The character reacts with wide excited eyes, smiles and physically takes the cone from the giant fingers using both tiny hands."),
    /**
     * SAD, ANGRY, HAPPY and SURPRISED each last 2 seconds. SHY and the later emotion run starting
     * at CURIOUS last 3 seconds.
     */
    SAD("È triste", 2, VideoActionCategory.EMOTIONS, "The character becomes visibly sad, lowers the shoulders and gaze, and gently wipes a tear with one hand."),
    /**
     * The direction keeps the anger explicitly non-violent, limiting it to the face and clenched
     * fists.
     */
    ANGRY("È arrabbiato", 2, VideoActionCategory.EMOTIONS, "The character frowns, furrows the eyebrows and clenches both fists in a visibly angry but non-violent reaction."),
    HAPPY("È felicissimo", 2, VideoActionCategory.EMOTIONS, "The character beams with overwhelming joy, raises both arms and makes a small joyful bounce, smiling brightly."),
    /**
     * Placed among the emotions in source order but filed under GESTURES. Its direction spells out
     * the finger positions and asks for correct hand anatomy, so that the gesture reads
     * unambiguously.
     */
    MIDDLE_FINGER("Fa il dito medio", 2, VideoActionCategory.GESTURES, "The character cheekily raises one hand toward the camera and clearly extends only the middle finger, with the other fingers naturally folded. Show an anatomically correct hand and the unambiguous middle-finger gesture."),
    SURPRISED("Resta a bocca aperta", 2, VideoActionCategory.EMOTIONS, "The character suddenly looks amazed, opens the eyes wide, raises the eyebrows and covers a small open mouth with both hands."),
    SHY("Arrossisce timidamente", 3, VideoActionCategory.EMOTIONS, "The character blushes subtly, glances down with a shy smile, brings the hands together and then looks warmly back at the camera."),
    /**
     * The main GESTURES run starts here. Like most gestures, its direction addresses the camera
     * directly.
     */
    WAVE("Saluta con la mano", 2, VideoActionCategory.GESTURES, "The character looks directly into the camera and gives a friendly small wave with one open hand and a warm smile."),
    BLOW_KISS("Manda un bacio", 3, VideoActionCategory.GESTURES, "The character touches the fingertips to the lips and gently blows a kiss toward the camera, extending the hand with an affectionate smile."),
    /**
     * The direction asks that the face stay undistorted, so the wink must fit within the
     * character's normal features.
     */
    WINK("Fa l’occhiolino", 2, VideoActionCategory.GESTURES, "The character gives the camera one clearly visible playful wink, then returns to a natural cheeky smile without distorting the face."),
    THUMBS_UP("Alza il pollice", 2, VideoActionCategory.GESTURES, "The character raises one hand in a clear thumbs-up gesture, with the other fingers naturally curled, and nods approvingly."),
    HEART_HANDS("Fa un cuore con le mani", 3, VideoActionCategory.GESTURES, "The character brings both hands together at chest height, forming a recognizable heart shape with the thumbs and fingers, then smiles at the camera."),
    /**
     * Several MOVEMENT directions require a secure or stable surface and a steady landing or
     * balance (DANCE, JUMP, MOONWALK, TIPTOE, SIT_SWING). This keeps the full body grounded in the
     * scene.
     */
    DANCE("Balla felice", 4, VideoActionCategory.MOVEMENT, "The character stands securely on the scene's surface and performs a cheerful little dance with alternating side steps, rhythmic shoulders and relaxed swinging arms."),
    /**
     * "Stands up if needed" lets this direction work whether the character starts seated or
     * standing.
     */
    SPIN("Fa una piroetta", 3, VideoActionCategory.MOVEMENT, "The character stands up if needed and performs one smooth full-body twirl in place, then stops facing the camera with balanced feet and a delighted expression."),
    JUMP("Salta di gioia", 3, VideoActionCategory.MOVEMENT, "The character bends the knees, makes one small joyful jump with both arms raised, and lands gently and stably on the same surface."),
    BOW("Fa un inchino", 3, VideoActionCategory.MOVEMENT, "The character stands upright, places one hand over the chest, makes a courteous theatrical bow and smoothly returns upright."),
    MOONWALK("Fa il moonwalk", 4, VideoActionCategory.MOVEMENT, "The character stands on the stable surface and performs a short playful moonwalk, sliding backwards while alternately lifting the heels, with natural balance and coherent legs."),
    STRETCH("Si stiracchia", 3, VideoActionCategory.MOVEMENT, "The character slowly stretches both arms above the head, gently arches the back, relaxes the shoulders and returns to a comfortable pose."),
    /**
     * OBJECTS directions introduce a prop in one of two ways. Either a giant human hand hands it
     * in (ICE_CREAM, COFFEE, FLOWER), or it already rests within reach (GIFT, PIZZA, BOOK).
     */
    COFFEE("Beve un caffè", 4, VideoActionCategory.OBJECTS, "A giant human hand offers a tiny ceramic espresso cup. The character carefully takes it, enjoys one small sip, and lowers the cup with a satisfied expression."),
    FLOWER("Riceve un fiore", 4, VideoActionCategory.OBJECTS, "A giant human hand gently offers a miniature flower. The character takes its stem, brings the flower close to smell it, and smiles appreciatively."),
    /**
     * Asks that the box stay physically consistent. PIZZA repeats this for the slice and SELFIE
     * for the phone.
     */
    GIFT("Apre un regalo", 4, VideoActionCategory.OBJECTS, "A small wrapped gift box rests within reach. The character unties its ribbon, lifts the lid and reacts with delighted curiosity to the warm glow inside, keeping the box physically consistent."),
    /**
     * The direction requires the character to remain firmly on the surface while holding the
     * floating balloon.
     */
    BALLOON("Gioca con un palloncino", 4, VideoActionCategory.OBJECTS, "The character takes hold of the string of a small colorful balloon floating just above the head, gently tugs it and watches it bob, remaining firmly on the scene's surface."),
    /**
     * GAGS starts here. SNEEZE, HICCUP and LAUGH ask for their sound-linked action to be conveyed
     * visually, so none of them relies on audio.
     */
    SNEEZE("Fa uno starnuto", 3, VideoActionCategory.GAGS, "The character's nose twitches, the eyes briefly close and the character makes one small comic sneeze into the elbow, then recovers with an embarrassed smile. Convey the sneeze visually."),
    /**
     * HICCUP pins an exact count of two bounces. Other directions fix counts the same way, such as
     * APPLAUSE and TIPTOE.
     */
    HICCUP("Ha il singhiozzo", 3, VideoActionCategory.GAGS, "The character makes two tiny involuntary hiccup bounces of the shoulders and chest, looks surprised, and lightly places a hand over the mouth. Convey the hiccups visually."),
    YAWN("Sbadiglia assonnato", 3, VideoActionCategory.GAGS, "The character grows sleepy, covers a broad natural yawn with one hand, rubs one eye and gives the camera a drowsy smile."),
    LAUGH("Scoppia a ridere", 3, VideoActionCategory.GAGS, "The character suddenly breaks into a warm laugh, with a natural open smile, gently shaking shoulders and a hand resting on the belly. Convey the laughter visually without requiring audio."),
    HIDE("Gioca a nascondino", 3, VideoActionCategory.GAGS, "The character covers the eyes with both hands, peeks through the fingers, then opens the hands to reveal a mischievous smile in a playful peekaboo gesture."),
    /**
     * Every MAGIC entry, from SPARKLES to FIREFLY, lasts 4 seconds.
     */
    SPARKLES("Crea una scintilla magica", 4, VideoActionCategory.MAGIC, "The character cups both hands and conjures one tiny warm glowing spark between the palms. The spark rises gently and dissolves into a few subtle light particles while the character watches with wonder."),
    BUBBLES("Soffia bolle di sapone", 4, VideoActionCategory.MAGIC, "The character holds a miniature soap-bubble wand, gently blows through it and watches a few translucent iridescent bubbles drift past the face, tracking them with delighted eyes."),
    BUTTERFLY("Incontra una farfalla", 4, VideoActionCategory.MAGIC, "A delicate butterfly flutters into the scene and lands gently on the character's outstretched fingertip. The character holds still, looks at it with wonder, and smiles as it opens its wings."),
    /**
     * A second EMOTIONS run starts here, after MAGIC. All five entries in it (CURIOUS to
     * DETERMINED) last 3 seconds.
     */
    CURIOUS("È curioso", 3, VideoActionCategory.EMOTIONS, "The character leans forward slightly, tilts the head and raises one eyebrow, studying something just beside the camera with lively curiosity."),
    PROUD("È fiero di sé", 3, VideoActionCategory.EMOTIONS, "The character straightens up, rests both hands on the hips and lifts the chin with a small proud smile, keeping a natural recognizable face."),
    /**
     * Like the sound-based gags, relief is to be communicated through body movement rather than
     * sound.
     */
    RELIEVED("Tira un sospiro di sollievo", 3, VideoActionCategory.EMOTIONS, "The character visibly exhales, releases tense shoulders and places a hand over the heart, finishing with a relieved smile. Communicate relief through body movement."),
    SUSPICIOUS("Guarda con sospetto", 3, VideoActionCategory.EMOTIONS, "The character narrows the eyes slightly, glances sideways and slowly turns the head back toward the camera with a skeptical raised eyebrow."),
    DETERMINED("Si carica di grinta", 3, VideoActionCategory.EMOTIONS, "The character plants both feet firmly, takes a visible steady breath and draws one clenched fist toward the chest with a focused determined expression."),
    /**
     * The only GESTURES entry lasting 4 seconds. Its direction includes the giant hand's slow
     * approach before the palm tap.
     */
    HIGH_FIVE("Dà il cinque", 4, VideoActionCategory.GESTURES, "A giant open human hand approaches slowly from the side. The character reaches up and gently taps its palm with one tiny open palm in a playful high five, then lowers the arm."),
    SHUSH("Chiede silenzio", 2, VideoActionCategory.GESTURES, "The character gently places one upright index finger in front of the lips, looking into the camera with a playful conspiratorial expression."),
    PEACE("Fa il segno della vittoria", 2, VideoActionCategory.GESTURES, "The character raises one hand and extends the index and middle fingers in a clear V sign, with the other fingers naturally folded, smiling at the camera."),
    /**
     * Fixes exactly three separate claps, as TIPTOE fixes three steps.
     */
    APPLAUSE("Fa un applauso", 3, VideoActionCategory.GESTURES, "The character brings both open palms together in three small clearly separated claps, then relaxes the hands with an appreciative smile."),
    BECKON("Fa cenno di avvicinarsi", 3, VideoActionCategory.GESTURES, "The character extends one hand toward the camera, palm upward, and gently curls the fingers twice in an inviting come-closer gesture."),
    TIPTOE("Cammina in punta di piedi", 4, VideoActionCategory.MOVEMENT, "The character takes three careful tiny steps on tiptoe across a stable surface, arms slightly extended for balance, then pauses with a mischievous smile."),
    /**
     * Asks to keep natural human joints and the original clothing, so the robot style is limited
     * to the movement.
     */
    ROBOT_DANCE("Balla come un robot", 4, VideoActionCategory.MOVEMENT, "The character performs a short robot dance with deliberate angular elbow movements and small stop-start steps, preserving natural human joints and original clothing."),
    /**
     * Like INVISIBLE_WALL and FLYING_KISS_CATCH, this direction ends with a rule that the imagined
     * object must not be drawn.
     */
    AIR_GUITAR("Suona la chitarra immaginaria", 4, VideoActionCategory.MOVEMENT, "The character mimes holding a guitar, one hand fretting an invisible neck while the other strums, gently rocking on planted feet. Do not add a real instrument."),
    BALANCE("Sta su una gamba", 3, VideoActionCategory.MOVEMENT, "The character slowly lifts one knee, spreads both arms to balance on the other foot, holds briefly and gently places the raised foot back down."),
    /**
     * The only direction that seats the character. It ties the seat to an edge within whatever
     * scene is selected.
     */
    SIT_SWING("Dondola le gambe", 4, VideoActionCategory.MOVEMENT, "The character sits naturally on a low stable edge in the selected scene, supports the body with both hands and happily swings the lower legs back and forth."),
    PIZZA("Mangia una mini pizza", 4, VideoActionCategory.OBJECTS, "A miniature pizza slice rests on a tiny plate within reach. The character picks it up, takes one small bite and lowers it with a pleased smile, keeping the slice consistent."),
    /**
     * Pages must carry no readable text, and SELFIE likewise keeps the phone screen unreadable.
     */
    BOOK("Sfoglia un libro", 4, VideoActionCategory.OBJECTS, "The character opens a tiny book resting within reach, carefully turns one page and studies it with interest. Pages have indistinct marks with no readable text."),
    SELFIE("Si scatta un selfie", 4, VideoActionCategory.OBJECTS, "The character picks up a miniature smartphone, holds it at arm's length facing the face, smiles for a selfie and lowers it. Keep the screen unreadable and the device physically consistent."),
    PAPER_PLANE("Lancia un aeroplanino", 4, VideoActionCategory.OBJECTS, "The character lifts a tiny folded paper airplane from the surface, gently launches it forward and follows its short smooth flight with the eyes."),
    /**
     * Explicitly preserves the selected environment and weather, so opening the umbrella must not
     * alter the scene.
     */
    UMBRELLA("Apre un ombrellino", 4, VideoActionCategory.OBJECTS, "The character picks up a miniature closed umbrella, smoothly opens its canopy overhead and admires it while holding the same handle. Preserve the selected environment and weather."),
    INVISIBLE_WALL("Tocca un muro invisibile", 4, VideoActionCategory.GAGS, "The character presses both open palms against an imaginary vertical wall, explores its invisible surface with two small hand movements and looks puzzled. Do not draw a wall."),
    /**
     * The direction rules out falling and changing footwear while the foot is freed.
     */
    STICKY_SHOE("Ha una scarpa appiccicata", 4, VideoActionCategory.GAGS, "One foot seems briefly stuck to the surface. The character makes two gentle comic attempts to lift it, frees it and regains balance without falling or changing footwear."),
    CHASE_SHADOW("Insegue la propria ombra", 4, VideoActionCategory.GAGS, "The character notices the natural shadow on the surface, tries to touch it with one foot and looks amused when it moves with the body. Keep the shadow consistent with scene lighting."),
    /**
     * Keeps the original proportions, so the "tiny biceps" are shown proudly but not enlarged.
     */
    STRONG_POSE("Mostra i muscoli", 3, VideoActionCategory.GAGS, "The character raises both bent arms in a playful bodybuilder pose, glances proudly at the tiny biceps and gives a cheeky grin. Keep original proportions and clothing."),
    FLYING_KISS_CATCH("Acchiappa un bacio", 3, VideoActionCategory.GAGS, "The character pretends to spot a kiss floating toward the face, catches it gently in one hand and presses that hand to the cheek with a delighted smile. Keep the kiss invisible."),
    /**
     * Rises only a few centimeters and requires a coherent shadow. CHASE_SHADOW makes the same
     * demand, tying its shadow to the scene's lighting.
     */
    LEVITATE("Si solleva in aria", 4, VideoActionCategory.MAGIC, "The character slowly floats a few centimeters above the surface with relaxed outstretched arms, looks amazed and gently settles back onto both feet. Preserve body anatomy and cast a coherent shadow."),
    LIGHT_HEART("Disegna un cuore di luce", 4, VideoActionCategory.MAGIC, "The character traces a small heart in the air with one fingertip, leaving a delicate warm glowing trail. The completed heart hovers briefly and softly fades."),
    /**
     * The snow is a small local swirl above the hands, and the surrounding scene and clothing must
     * stay unchanged.
     */
    SNOW_GLOBE("Crea una piccola nevicata", 4, VideoActionCategory.MAGIC, "The character raises both palms and conjures a small local swirl of sparkling snowflakes above the hands, watches them fall and melt, preserving the surrounding scene and clothing."),
    GROW_FLOWER("Fa sbocciare un fiore", 4, VideoActionCategory.MAGIC, "A tiny closed flower bud sits in a small pot within reach. The character touches it with one fingertip and watches its petals gently open, then smiles in wonder."),
    FIREFLY("Accoglie una lucciola", 4, VideoActionCategory.MAGIC, "One tiny glowing firefly approaches the character's cupped hands, hovers just above the palms and slowly flies away as the character watches with a soft smile."),
    /**
     * The title ends in an ellipsis character, and the direction names no team, colors or design.
     * Declared last of the 61 constants, so its ordinal is 60.
     */
    TEAM_FLAG("Sventola la bandiera della…", 4, VideoActionCategory.OBJECTS, "The character picks up a miniature flag on a small pole and enthusiastically waves it from side to side with a proud supporter smile. The fabric moves naturally and the pole remains firmly held; preserve the person's original clothing.");

}
