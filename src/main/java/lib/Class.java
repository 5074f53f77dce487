package lib;

public final class Class {

    /** Resolves a short class name of the program (its own package) to its class. */
    public static java.lang.Class borName(String name) throws ClassNotFoundException {
        return java.lang.Class.forName("app.filebrowser." + name);
    }
}
