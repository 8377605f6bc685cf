/*
 * Keeps the last user who signed in, in a local SQLite table of at most one row. addUser empties
 * the table and inserts the given Usuario, and queryUser reads the first row back, or returns null
 * when the table is empty. Both methods close the helper when they finish, so every call opens the
 * database again.
 */
package hnt.halconet.hnt_cobranza.BD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hnt.halconet.hnt_cobranza.Usuario;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cobranza.db";
    private static final String TABLE_USUARIO = "usuario";

    public DatabaseHelper(Context context) {
        // Version 1; raising it makes Android call onUpgrade, which drops the table and so
        // discards the saved user.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USUARIO
                + " (userid INTEGER, rol INTEGER, username TEXT, password TEXT, nombre TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USUARIO);
        onCreate(db);
    }

    //Se guarda un solo usuario: el que ingresó por última vez
    public void addUser(Usuario usuario) {
        ContentValues values = new ContentValues();
        values.put("userid", usuario.getUserID());
        values.put("rol", usuario.getRol());
        values.put("username", usuario.getNombreUsuario());
        values.put("password", usuario.getPassword());
        values.put("nombre", usuario.getNombre());

        SQLiteDatabase db = getWritableDatabase();
        // Deleting every row first keeps one user in the table, so queryUser, which reads only the
        // first row, sees this one.
        db.delete(TABLE_USUARIO, null, null);
        db.insert(TABLE_USUARIO, null, values);
        close();
    }

    public Usuario queryUser() {
        Cursor c = getReadableDatabase().query(TABLE_USUARIO, null, null, null, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            // With no column list the query returns every column in CREATE TABLE order, and these
            // indexes 0 to 4 rely on that order.
            return new Usuario(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4));
        } finally {
            c.close();
            close();
        }
    }
}
