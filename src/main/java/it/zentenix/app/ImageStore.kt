/*
 * Stores generated images and enforces a daily cap of 25 image reservations, using one SQLite
 * database and a private files folder. A caller first calls reserve to get a quota id. It then
 * passes that id to save, which writes the bytes to disk and records the image row, or to
 * releaseRejected to drop the slot. Quota and image rows live in separate tables, so deleting
 * images never frees quota. Every public method synchronizes on the instance, so calls from
 * different threads run one at a time.
 */
package it.zentenix.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.BitmapFactory
import it.zentenix.core.GeneratedImage
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.UUID

class ImageStore(
    context: Context,
    name: String = "images.db",
    private val today: () -> LocalDate = { LocalDate.now() }
) : SQLiteOpenHelper(context, name, null, 1) {
    private val folder = File(context.filesDir, "generated").apply { mkdirs() }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE quota (id TEXT PRIMARY KEY, day TEXT NOT NULL)")
        db.execSQL("CREATE TABLE images (id TEXT PRIMARY KEY, prompt TEXT NOT NULL, filename TEXT NOT NULL, mime TEXT NOT NULL, created INTEGER NOT NULL, cost REAL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // The latest day ever recorded wins over today, so moving the clock back does not reset the quota.
    private fun effectiveDay(db: SQLiteDatabase): String {
        // With an empty quota table MAX returns null, so today's date is used.
        val last = db.rawQuery("SELECT MAX(day) FROM quota", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        // The yyyy-MM-dd strings sort in the same order as the dates they name, so maxOf picks the
        // later day.
        return maxOf(today().toString(), last.orEmpty())
    }

    @Synchronized
    fun allowance(): ImageAllowance {
        val db = readableDatabase
        val day = effectiveDay(db)
        // Only reservations on the effective day count; for example, 24 rows leave 1 remaining.
        val used = db.rawQuery("SELECT COUNT(*) FROM quota WHERE day=?", arrayOf(day)).use { cursor ->
            cursor.moveToFirst(); cursor.getInt(0)
        }
        return ImageAllowance(used, day)
    }

    @Synchronized
    fun reserve(): String {
        val db = writableDatabase
        // The count and the insert share one transaction under the instance lock, so two calls
        // cannot both take the last slot; the nested @Synchronized allowance call re-enters the
        // same lock.
        db.beginTransaction()
        try {
            val current = allowance()
            // At 25 used, remaining is 0, so check throws and endTransaction rolls back with
            // nothing inserted.
            check(current.remaining > 0) { "Hai raggiunto il limite di 25 immagini per oggi. Riprova domani." }
            val id = UUID.randomUUID().toString()
            db.insertOrThrow("quota", null, ContentValues().apply { put("id", id); put("day", current.day) })
            db.setTransactionSuccessful(); return id
        } finally { db.endTransaction() }
    }

    /** Removes a quota reservation. */
    @Synchronized
    fun releaseRejected(id: String) { writableDatabase.delete("quota", "id=?", arrayOf(id)) }

    @Synchronized
    fun save(id: String, prompt: String, image: GeneratedImage): StudioImage {
        // Reads only the header dimensions without allocating pixels; undecodable bytes leave the
        // width at -1 and fail the check, and 6000x6000 (36 million pixels) is also rejected.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 32_000_000L) { "Immagine non leggibile o risoluzione eccessiva." }
        val extension = when (image.mime) {
            "image/jpeg" -> "jpg"; "image/webp" -> "webp"; "image/png" -> "png"; else -> error("Formato non supportato")
        }
        // Accepts only 36-character ids of lowercase hex and hyphens, the shape reserve produces,
        // so the id cannot put path separators into the filename.
        require(id.matches(Regex("[a-f0-9-]{36}")))
        val file = File(folder, "$id.$extension")
        // Bytes are written to a temporary file and synced before the rename, so the final name
        // appears only for a complete file.
        val partial = File(folder, "$id.tmp")
        val created = System.currentTimeMillis()
        try {
            FileOutputStream(partial).use { it.write(image.bytes); it.fd.sync() }
            check(partial.renameTo(file)) { "Impossibile salvare l'immagine." }
            // A null cost leaves the column NULL, which images() reads back as null.
            writableDatabase.insertOrThrow("images", null, ContentValues().apply {
                put("id", id); put("prompt", prompt); put("filename", file.name); put("mime", image.mime); put("created", created); image.costUsd?.let { put("cost", it) }
            })
            return StudioImage(id, prompt, file, image.mime, created, image.costUsd)
        } catch (error: Exception) {
            // If the row insert fails, the renamed file is removed; the finally block removes any
            // leftover temporary file.
            file.delete(); throw error
        } finally { partial.delete() }
    }

    // Newest images come first, ordered by creation time.
    @Synchronized
    fun images(): List<StudioImage> = readableDatabase.rawQuery(
        "SELECT id,prompt,filename,mime,created,cost FROM images ORDER BY created DESC", null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(StudioImage(cursor.getString(0), cursor.getString(1), File(folder, cursor.getString(2)), cursor.getString(3), cursor.getLong(4), if (cursor.isNull(5)) null else cursor.getDouble(5))) } }

    @Synchronized
    fun delete(id: String) {
        // The file path comes from the row, so it is looked up before the row is deleted.
        images().firstOrNull { it.id == id }?.file?.delete()
        writableDatabase.delete("images", "id=?", arrayOf(id))
    }

    @Synchronized
    fun eraseGallery() {
        // Quota rows are left untouched, so clearing the gallery does not restore today's
        // allowance.
        images().forEach { it.file.delete() }
        writableDatabase.delete("images", null, null)
    }
}
