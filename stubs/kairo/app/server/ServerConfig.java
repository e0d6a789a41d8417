// Stand-in for the maker's framework kairo.*: where the support server is.
package kairo.app.server;

public class ServerConfig
{
    /** Base URL of the support server: System property kairo.server, else this machine. */
    public static String baseUrl = System.getProperty("kairo.server", "http://127.0.0.1:8765/");
}
