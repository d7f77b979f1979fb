import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Carries out the request prepared by ConnectionStatus.open in a thread of its own: an HTTP GET
 * on ConnectionStatus.serverUrl + "?" + query, answered in ASCII lines ending in "\n".
 * Register: one line, the code (0 ok, 1 error, 2 name taken). Ranking: the code, the row count n
 * (at most 10), then for each of the four tables a line "myRank myTotal" and n lines "NAME score".
 * Sets code and success, fills the ranking arrays of GameCanvas and sets task.finished last.
 */
public class OnlineClient implements Runnable {
    private ConnectionStatus task;

    public OnlineClient() {
    }

    public void send(ConnectionStatus task) {
        this.task = task;
        new Thread(this).start();
    }

    public void run() {
        ConnectionStatus current = task;
        int result;
        try {
            result = exchange();
        } catch (Exception e) {
            // IOException, a status other than 200, a bad address or a malformed answer
            result = 1;
        }
        ConnectionStatus.code = result;
        ConnectionStatus.success = result == 0;
        current.finished = true;
    }

    private int exchange() throws IOException {
        String url = new StringBuffer().append(ConnectionStatus.serverUrl).append('?')
                .append(ConnectionStatus.query).toString();
        HttpConnection connection = (HttpConnection) Connector.open(url);
        String body;
        try {
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            InputStream in = connection.openInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                body = new String(out.toByteArray());
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
        String[] lines = splitLines(body);
        int result = Integer.parseInt(lines[0]);
        if (result != 0 || ConnectionStatus.screen == 92) {
            return result;
        }
        int count = Integer.parseInt(lines[1]);
        int line = 2;
        for (int t = 0; t < 4; t++) {
            String mine = lines[line++];
            int space = mine.indexOf(' ');
            GameCanvas.myRanks[t] = Integer.parseInt(mine.substring(0, space));
            GameCanvas.myScoreTotals[t] = Integer.parseInt(mine.substring(space + 1).trim());
            for (int i = 0; i < count; i++) {
                String entry = lines[line++];
                space = entry.indexOf(' ');
                GameCanvas.rankNames[t][i] = entry.substring(0, space);
                GameCanvas.rankTotals[t][i] = Integer.parseInt(entry.substring(space + 1).trim());
            }
        }
        GameCanvas.entryCount = count;
        return 0;
    }

    private static String[] splitLines(String body) {
        Vector list = new Vector();
        int start = 0;
        while (start < body.length()) {
            int end = body.indexOf('\n', start);
            if (end < 0) {
                end = body.length();
            }
            list.addElement(body.substring(start, end).trim());
            start = end + 1;
        }
        String[] lines = new String[list.size()];
        list.copyInto(lines);
        return lines;
    }
}
