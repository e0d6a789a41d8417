// Stand-in for the maker's framework kairo.*: where the support server is.
package kairo.app.server;

public class ServerConfig
{
    /**
     * Base URL of the support server, with its query already begun (callers append "&..."): the
     * server of System property kairo.server, else the one on this machine.
     */
    public static String baseUrl = System.getProperty("kairo.server", "http://127.0.0.1:8765/") + "?app=store";
}
