/*
 * Keeps drawers, memories and turns in one SQLite database and serves them through MemoryStore and
 * a few app-only edits. Lists such as tags and context ids, the timing and the web evidence are
 * stored as JSON text and parsed back on each read. Every public method is @Synchronized on the
 * store, so calls from different threads run one at a time. Writes touching several rows or tables
 * go through transaction, which commits only when its block returns without throwing.
 */
package it.zentenix.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import it.zentenix.core.Drawer
import it.zentenix.core.Memory
import it.zentenix.core.MemoryStore
import it.zentenix.core.ResponseTiming
import it.zentenix.core.Turn
import it.zentenix.core.WebEvidence
import it.zentenix.core.normalized
import it.zentenix.core.strings
import org.json.JSONArray
import org.json.JSONObject

/** Drawers, their memories and the conversation turns, kept on the device only. */
class LocalStore(context: Context) : SQLiteOpenHelper(context, "zentenix.db", null, 1), MemoryStore {
    /**
     * The tables have no foreign keys, so deleteDrawer removes a drawer's memories and turns by
     * hand. Only source_turn_id in memories and timing in turns may hold NULL.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE drawers (id TEXT PRIMARY KEY, name TEXT NOT NULL, description TEXT NOT NULL, tags TEXT NOT NULL, updated INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE memories (id TEXT PRIMARY KEY, drawer_id TEXT NOT NULL, text TEXT NOT NULL, source_turn_id TEXT, created INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE turns (id TEXT PRIMARY KEY, drawer_id TEXT NOT NULL, user TEXT NOT NULL, answer TEXT NOT NULL, tags TEXT NOT NULL, context_ids TEXT NOT NULL, created INTEGER NOT NULL, timing TEXT, web TEXT NOT NULL)")
    }

    /**
     * With version 1, this runs only once that number is raised, and it then leaves every table as
     * it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    override fun drawers(): List<Drawer> = query("SELECT id,name,description,tags,updated FROM drawers ORDER BY updated DESC") {
        Drawer(it.getString(0), it.getString(1), it.getString(2), JSONArray(it.getString(3)).strings(), it.getLong(4))
    }

    @Synchronized
    override fun memories(drawerId: String): List<Memory> =
        query("SELECT id,drawer_id,text,source_turn_id,created FROM memories WHERE drawer_id=? ORDER BY created", drawerId) {
            // source_turn_id can be NULL, which getString returns as null.
            Memory(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getLong(4))
        }

    @Synchronized
    override fun turns(drawerId: String?): List<Turn> {
        val columns = "SELECT id,drawer_id,user,answer,tags,context_ids,created,timing,web FROM turns"
        // Shared by both queries below, so its indices must match the column order in columns.
        val read: (Cursor) -> Turn = {
            Turn(
                it.getString(0), it.getString(1), it.getString(2), it.getString(3),
                JSONArray(it.getString(4)).strings(), JSONArray(it.getString(5)).strings(), it.getLong(6),
                ResponseTiming.fromJson(it.getString(7)), WebEvidence.fromJson(it.getString(8)),
            )
        }
        // A null drawerId reads every turn; either way, the oldest turn comes first.
        return if (drawerId == null) query("$columns ORDER BY created", read = read)
        else query("$columns WHERE drawer_id=? ORDER BY created", drawerId, read = read)
    }

    /** The drawer, the turn and its new memories are written together or not at all. */
    @Synchronized
    override fun saveResult(drawer: Drawer, turn: Turn, facts: List<String>) = transaction { db ->
        upsert(db, drawer)
        // insertOrThrow fails on a turn id already stored, and the transaction then rolls back the
        // drawer upsert as well.
        db.insertOrThrow("turns", null, ContentValues().apply {
            put("id", turn.id); put("drawer_id", turn.drawerId); put("user", turn.user); put("answer", turn.answer)
            put("tags", JSONArray(turn.tags).toString()); put("context_ids", JSONArray(turn.contextIds).toString())
            put("created", turn.createdAt); put("timing", turn.timing?.toJson()?.toString()); put("web", turn.web.toJson().toString())
        })
        // Duplicates are left to the app: a fact already in the drawer is not stored twice.
        val known = memories(drawer.id).map { normalized(it.text) }.toMutableSet()
        // Set.add returns false for text already seen. A fact is therefore skipped when, after
        // normalization, it matches a stored memory or an earlier fact in the same list.
        facts.filter { known.add(normalized(it)) }
            .forEach { insert(db, Memory(drawerId = drawer.id, text = it, sourceTurnId = turn.id)) }
    }

    /**
     * Runs outside any transaction; CONFLICT_REPLACE overwrites the whole row that has the same
     * id.
     */
    @Synchronized
    fun upsertDrawer(drawer: Drawer) = upsert(writableDatabase, drawer)

    /** A drawer goes with its memories and turns. */
    @Synchronized
    fun deleteDrawer(id: String) = transaction { db ->
        db.delete("memories", "drawer_id=?", arrayOf(id))
        // All three deletes share one transaction, so a failure leaves the drawer, its memories
        // and its turns untouched.
        db.delete("turns", "drawer_id=?", arrayOf(id))
        db.delete("drawers", "id=?", arrayOf(id))
    }

    @Synchronized
    fun addMemory(memory: Memory) = insert(writableDatabase, memory)

    @Synchronized
    fun editMemory(id: String, text: String) {
        // An unknown id updates no row and raises nothing.
        writableDatabase.update("memories", ContentValues().apply { put("text", text) }, "id=?", arrayOf(id))
    }

    @Synchronized
    fun deleteMemory(id: String) {
        writableDatabase.delete("memories", "id=?", arrayOf(id))
    }

    @Synchronized
    fun deleteTurn(id: String) {
        // Memories whose source_turn_id is this turn stay in their drawer.
        writableDatabase.delete("turns", "id=?", arrayOf(id))
    }

    /** The turn moves with the memories it produced. */
    @Synchronized
    fun moveTurn(id: String, drawerId: String) = transaction { db ->
        val target = ContentValues().apply { put("drawer_id", drawerId) }
        // Exactly one turn must change. Otherwise check throws IllegalStateException, the
        // transaction rolls back and no memory moves.
        check(db.update("turns", target, "id=?", arrayOf(id)) == 1) { "Conversazione non trovata." }
        // Moves any number of memories, zero included.
        db.update("memories", target, "source_turn_id=?", arrayOf(id))
    }

    /** JSON of drawers, memories and turns; the settings, and so the API key, are not included. */
    @Synchronized
    fun export(): String {
        // Memories are gathered per listed drawer, so only those whose drawer_id names an existing
        // drawer are exported. All turns are exported, without their context_ids.
        val drawers = drawers()
        return JSONObject()
            .put("drawers", JSONArray(drawers.map {
                JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                    .put("tags", JSONArray(it.tags)).put("updated_at", it.updatedAt)
            }))
            .put("memories", JSONArray(drawers.flatMap { memories(it.id) }.map {
                JSONObject().put("id", it.id).put("drawer_id", it.drawerId).put("text", it.text)
                    .put("source_turn_id", it.sourceTurnId ?: JSONObject.NULL).put("created_at", it.createdAt)
            }))
            .put("turns", JSONArray(turns().map {
                JSONObject().put("id", it.id).put("drawer_id", it.drawerId).put("user", it.user).put("answer", it.answer)
                    .put("tags", JSONArray(it.tags)).put("created_at", it.createdAt)
                    .put("timing", it.timing?.toJson() ?: JSONObject.NULL).put("web", it.web.toJson())
            }))
            .toString(2)
    }

    /**
     * Clears the three tables in one transaction; the schema stays.
     */
    @Synchronized
    fun erase() = transaction { db -> listOf("memories", "turns", "drawers").forEach { db.delete(it, null, null) } }

    private fun upsert(db: SQLiteDatabase, drawer: Drawer) {
        // CONFLICT_REPLACE removes the old row with the same id and inserts this one, so every
        // column is replaced.
        db.insertWithOnConflict("drawers", null, ContentValues().apply {
            put("id", drawer.id); put("name", drawer.name); put("description", drawer.description)
            put("tags", JSONArray(drawer.tags).toString()); put("updated", drawer.updatedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insert(db: SQLiteDatabase, memory: Memory) {
        db.insertOrThrow("memories", null, ContentValues().apply {
            put("id", memory.id); put("drawer_id", memory.drawerId); put("text", memory.text)
            put("source_turn_id", memory.sourceTurnId); put("created", memory.createdAt)
        })
    }

    /**
     * args are bound to the ? placeholders in order, and use closes the cursor even when read
     * throws.
     */
    private fun <T> query(sql: String, vararg args: String, read: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { cursor -> buildList { while (cursor.moveToNext()) add(read(cursor)) } }

    private fun transaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            // Reached only when block returns normally, and endTransaction in finally then
            // commits. A thrown exception skips this line, so the transaction rolls back and the
            // exception still reaches the caller.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
