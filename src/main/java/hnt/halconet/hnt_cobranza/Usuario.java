/*
 * Holds the current user's data in static fields, so every instance and every caller share one
 * user at a time. The constructor writes those same statics rather than per-object state. Values
 * persist until they are overwritten or reset with ClearUser.
 */
package hnt.halconet.hnt_cobranza;

public class Usuario {

    public static int UserID;
    public static int Rol;
    public static String NombreUsuario;
    public static String Nombre;
    public static String Password;

    public static String getPassword() {
        return Password;
    }

    public static void setPassword(String password) {
        Password = password;
    }

    public static int getUserID() {
        return UserID;
    }

    public static void setUserID(int userID) {
        UserID = userID;
    }

    public static int getRol() {
        return Rol;
    }

    public static void setRol(int rol) {
        Rol = rol;
    }

    public static String getNombreUsuario() {
        return NombreUsuario;
    }

    public static void setNombreUsuario(String nombreUsuario) {
        NombreUsuario = nombreUsuario;
    }

    public static String getNombre() {
        return Nombre;
    }

    public static void setNombre(String nombre) {
        Nombre = nombre;
    }

    /**
     * Resets the id, role and both names but leaves Password unchanged. LoginActivity calls it
     * before parsing a reply, so an empty reply leaves UserID at 0.
     */
    public static void ClearUser()
    {
        setUserID(0);
        setRol(0);
        setNombreUsuario("");
        setNombre("");
    }

    /**
     * Building an instance overwrites the shared current user with these arguments.
     */
    public Usuario(int userid, int rol, String username, String password, String nombre)
    {
        this.setUserID(userid);
        this.setRol(rol);
        this.setNombreUsuario(username);
        this.setNombre(nombre);
        this.setPassword(password);
    }
}
