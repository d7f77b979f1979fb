/**
 * The online ranking request. open() prepares the query of screen 92 (register the name in
 * GameCanvas.onlineName) or 55 (send the career stats and fetch the four ranking tables);
 * OnlineClient.send carries it out and reports through code, success and finished.
 */
public class ConnectionStatus {
    /** Address of the ranking service, from the MIDlet property URL. */
    public static String serverUrl;
    /** Screen the prepared request belongs to: 92 register, 55 ranking. */
    public static int screen;
    /** Query string of the prepared request, without the leading '?'. */
    public static String query;
    /** True when the last request was answered with code 0. */
    public static boolean success;
    /** Answer code of the last request: 0 ok, 1 error, 2 name already taken. */
    public static int code;
    /** Set last by OnlineClient when the request is done; the game loop clears it. */
    public volatile boolean finished;

    public ConnectionStatus() {
    }

    public static void open(int screen) {
        ConnectionStatus.screen = screen;
        success = false;
        code = 0;
        if (screen == 92) {
            query = new StringBuffer().append("op=reg&name=").append(GameCanvas.onlineName).toString();
        } else {
            query = new StringBuffer().append("op=rank&name=").append(GameCanvas.onlineName)
                    .append("&s0=").append(GameCanvas.careerPoints)
                    .append("&s1=").append(GameCanvas.wins)
                    .append("&s2=").append(GameCanvas.strokesOverPar)
                    .append("&s3=").append(GameCanvas.longestShot).toString();
        }
    }
}
