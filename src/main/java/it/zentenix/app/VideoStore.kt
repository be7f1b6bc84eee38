/*
 * Keeps a local SQLite record of mini video requests, plus a single-row credit bucket measured in
 * seconds, and stores finished clips in a private folder. A request moves through reserve, then
 * accepted, rejected or uncertain, then save. reserve charges seconds from the bucket inside a
 * transaction, and rejected or a short HeyGen clip refunds them. Public mutators are synchronized
 * on the store, and reserve and rejected check the videos() list inside their own transaction.
 * Deleting or erasing removes both the database rows and the clip and download files.
 */
package it.zentenix.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import it.zentenix.core.VideoAllowance
import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoJob
import it.zentenix.core.VideoModel
import it.zentenix.core.VideoQuota
import java.io.File
import java.util.UUID

internal class VideoStore(
    context: Context,
    name: String = "videos.db",
    private val now: () -> Long = System::currentTimeMillis,
) : SQLiteOpenHelper(context, name, null, 3) {
    /**
     * The folder is created when the store is constructed, and the result of mkdirs is ignored.
     */
    private val folder = File(context.filesDir, "mini-videos").also(File::mkdirs)

    override fun onCreate(db: SQLiteDatabase) {
        // CHECK(id=1) limits the bucket to one row, which quota() and write() rely on.
        db.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY CHECK(id=1), credits INTEGER NOT NULL, refilled INTEGER NOT NULL, last_seen INTEGER NOT NULL)")
        db.execSQL("INSERT INTO bucket VALUES (1,?,?,?)", arrayOf(VideoQuota.INITIAL_SECONDS, now(), now()))
        db.execSQL("CREATE TABLE reservations (id TEXT PRIMARY KEY, created INTEGER NOT NULL, seconds INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE videos (id TEXT PRIMARY KEY, job_id TEXT, base_url TEXT NOT NULL, status TEXT NOT NULL, created INTEGER NOT NULL, filename TEXT, cost REAL, model TEXT NOT NULL DEFAULT 'minimax/hailuo-3-max', duration INTEGER NOT NULL DEFAULT 4, editor TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrade steps are cumulative, so a version 1 database gets the version 2 and the version
        // 3 changes, in that order.
        if (oldVersion < 2) db.execSQL("ALTER TABLE videos ADD COLUMN model TEXT NOT NULL DEFAULT 'minimax/hailuo-3-max'")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE reservations ADD COLUMN seconds INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE videos ADD COLUMN duration INTEGER NOT NULL DEFAULT 4")
            db.execSQL("ALTER TABLE videos ADD COLUMN editor TEXT")
            // Credits are reset to the initial amount. MAX keeps a stored last_seen that is ahead
            // of the clock from moving backwards.
            db.execSQL("UPDATE bucket SET credits=?,refilled=MAX(last_seen,?),last_seen=MAX(last_seen,?) WHERE id=1", arrayOf(VideoQuota.INITIAL_SECONDS, now(), now()))
        }
    }

    /**
     * check throws IllegalStateException if the bucket row is missing.
     */
    private fun quota(db: SQLiteDatabase) = db.rawQuery("SELECT credits,refilled,last_seen FROM bucket WHERE id=1", null).use {
        check(it.moveToFirst())
        VideoQuota(it.getInt(0), it.getLong(1), it.getLong(2))
    }

    private fun write(db: SQLiteDatabase, q: VideoQuota) = db.update(
        "bucket",
        ContentValues().apply {
            put("credits", q.seconds)
            put("refilled", q.refilledAt)
            put("last_seen", q.lastSeen)
        },
        "id=1",
        null,
    )

    /**
     * Reading the allowance also persists the advanced bucket, and the allowance is computed at
     * the advanced lastSeen.
     */
    @Synchronized fun allowance(): VideoAllowance = transaction { db -> quota(db).advance(now()).also { write(db, it) }.let { it.allowance(it.lastSeen) } }

    @Synchronized fun reserve(
        baseUrl: String,
        model: VideoModel = VideoModel.WAN,
        editor: VideoEditor = VideoEditor(),
    ): String = transaction { db ->
        require(editor.problem(model) == null) { editor.problem(model).orEmpty() }
        // Only one pending request is allowed at a time, so any recoverable or still-submitting
        // video blocks a new reservation.
        check(videos().none { it.recoverable || it.status == "submitting" }) {
            "Recupera prima il video già richiesto."
        }
        // The same seconds are stored in the reservation, so later refunds return at most what was
        // charged.
        val seconds = editor.generatedSeconds(model)
        // If any later step throws, the transaction rolls back and this credit change is
        // discarded.
        val result = quota(db).consume(now(), seconds)
        // The same UUID keys the reservation, the video row and the files named after it, which is
        // why save and downloadFile accept only 36 lowercase hex or dash characters.
        val id = UUID.randomUUID().toString()
        write(db, result)
        db.insertOrThrow("reservations", null, ContentValues().apply { put("id", id); put("created", result.lastSeen); put("seconds", seconds) })
        db.insertOrThrow("videos", null, ContentValues().apply {
            put("id", id)
            // Surrounding spaces are trimmed, then trailing slashes: " host// " becomes "host".
            put("base_url", baseUrl.trim().trimEnd('/'))
            put("status", "submitting")
            put("created", result.lastSeen)
            put("model", model.id)
            // This starts as the editor's maximum, and save later replaces it with the real clip
            // length.
            put("duration", editor.maxSeconds)
            put("editor", editor.toJson())
        })
        id
    }

    /**
     * A missing reservation yields 0 seconds. The refund happens only while the video is
     * submitting and the reservation row is actually deleted, so a repeated call refunds nothing.
     */
    @Synchronized fun rejected(id: String) = transaction { db ->
        val seconds = db.rawQuery("SELECT seconds FROM reservations WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val submitting = videos().any { it.id == id && it.status == "submitting" }
        if (submitting && db.delete("reservations", "id=?", arrayOf(id)) == 1) {
            write(db, quota(db).refund(now(), seconds))
            db.delete("videos", "id=?", arrayOf(id))
        }
    }

    /**
     * No status is checked here. The call throws only when no row has this id, and cost is written
     * only when the job reports one.
     */
    @Synchronized fun accepted(id: String, job: VideoJob) {
        check(writableDatabase.update("videos", ContentValues().apply {
            put("job_id", job.id)
            put("status", job.status)
            job.costUsd?.let { put("cost", it) }
        }, "id=?", arrayOf(id)) == 1) { "Richiesta video non trovata." }
    }

    /**
     * Only a still-submitting request is marked unknown, so a later accepted status is never
     * overwritten.
     */
    @Synchronized fun uncertain(id: String) = writableDatabase.execSQL("UPDATE videos SET status='unknown' WHERE id=? AND status='submitting'", arrayOf(id))
    @Synchronized fun recoverInterruptedSubmissions() = writableDatabase.execSQL("UPDATE videos SET status='unknown' WHERE status='submitting'")

    /**
     * Rows are listed newest first, and an unrecognised model id falls back to HAILUO.
     */
    @Synchronized fun videos(): List<StudioVideo> = readableDatabase.rawQuery("SELECT id,job_id,base_url,status,created,filename,cost,model,duration,editor FROM videos ORDER BY created DESC", null).use { c ->
        buildList {
            while (c.moveToNext()) add(StudioVideo(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4),
                if (c.isNull(5)) null else File(folder, c.getString(5)), if (c.isNull(6)) null else c.getDouble(6),
                VideoModel.entries.firstOrNull { it.id == c.getString(7) } ?: VideoModel.HAILUO,
                c.getInt(8), if (c.isNull(9)) null else VideoEditor.fromJson(c.getString(9)),
            ))
        }
    }

    /**
     * The id pattern excludes path separators, so the file always stays inside the folder.
     */
    fun downloadFile(id: String) = File(folder, id.also { require(it.matches(Regex("[a-f0-9-]{36}"))) } + ".download")

    // Saving mutates the same gallery state as delete and erase, so it shares the lock.
    @Synchronized fun save(id: String, downloaded: File) {
        require(id.matches(Regex("[a-f0-9-]{36}")))
        val video = videos().firstOrNull { it.id == id && it.status == "completed" }
            ?: error("Il video non è ancora pronto.")
        // The clip is written to a temporary name and then renamed, so the final name only ever
        // holds a complete file.
        val partial = File(folder, "$id.tmp.mp4")
        val destination = File(folder, "$id.mp4")
        try {
            // The returned duration is the length actually stored, and the last flag is true only
            // for HeyGen.
            val duration = VideoClip.save(downloaded, partial, video.duration, video.model == VideoModel.HEYGEN)
            check(partial.renameTo(destination)) { "Impossibile salvare il mini video." }
            transaction { db ->
                check(db.update("videos", ContentValues().apply { put("filename", destination.name); put("status", "saved"); put("duration", duration) }, "id=? AND status='completed'", arrayOf(id)) == 1)
                if (video.model == VideoModel.HEYGEN && duration < video.duration) {
                    val reserved = db.rawQuery("SELECT seconds FROM reservations WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    // Example: with 8 reserved, a requested duration of 6 and a 4-second clip, the
                    // refund is min(8,6)-4=2, and 6 seconds stay reserved.
                    val refund = (minOf(reserved, video.duration) - duration).coerceAtLeast(0)
                    write(db, quota(db).refund(now(), refund))
                    db.update("reservations", ContentValues().apply { put("seconds", (reserved - refund).coerceAtLeast(0)) }, "id=?", arrayOf(id))
                }
            }
        } catch (e: Exception) {
            // The rolled-back transaction leaves the row completed, so the renamed file is removed
            // to avoid an orphan.
            destination.delete(); throw e
        } finally {
            // The temporary and downloaded files are removed on success and on failure.
            partial.delete()
            downloaded.delete()
        }
    }

    @Synchronized fun delete(id: String) {
        // An unknown id is silently ignored.
        val video = videos().firstOrNull { it.id == id } ?: return
        check(!video.recoverable && video.status != "submitting") { "Il video è ancora in corso." }
        // Only the video row and its files are removed, and the reservation row stays.
        video.file?.delete(); downloadFile(id).delete(); writableDatabase.delete("videos", "id=?", arrayOf(id))
    }

    @Synchronized fun abandon(id: String) {
        check(videos().any { it.id == id && it.recoverable }) { "Richiesta non recuperabile." }
        // delete refuses recoverable videos, so the status changes first. This is not one
        // transaction, so a failing delete leaves the row abandoned.
        writableDatabase.execSQL("UPDATE videos SET status='abandoned' WHERE id=?", arrayOf(id))
        delete(id)
    }

    @Synchronized fun eraseGallery() {
        // Every row is erased whatever its status, while reservations and the bucket stay
        // untouched.
        videos().forEach { it.file?.delete(); downloadFile(it.id).delete() }
        writableDatabase.delete("videos", null, null)
    }

    private fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        // If block throws, success is never marked, so endTransaction rolls everything back.
        return try { block(db).also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }
}
