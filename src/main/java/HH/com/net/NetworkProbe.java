/*
 * Runs a connection test that tries up to three connection kinds in the order held in
 * attemptOrder, moving to the next kind on each timeout and stopping at the first success. The
 * constructor queues a status line, resets attempt, sets running and starts the first kind. Kind 0
 * builds a login request and starts a ConnectionThread and a TimeoutWatcher, while kinds 1 and 2
 * fetch a list page through PageFetcher. handleMessage consumes the replies and then either
 * reports the result (modes 2 and 3) or saves the kind and goes on to server selection. All state
 * is static and is shared with TimeoutWatcher, which runs on its own thread.
 */
package HH.com.net;

import HH.com.main.GameMessageScreen;
import HH.com.main.GameView;
import HH.com.main.PageFetcher;
import HH.com.main.ScreenBase;
import HH.com.main.StartScreen;
import HH.com.util.ResourceCache;

import java.util.Vector;

public final class NetworkProbe {

    public static boolean running;
    public static int mode;
    /**
     * Index into attemptOrder, from 0 to 2, advanced by both handleMessage and TimeoutWatcher.
     */
    public static int attempt;
    /**
     * Set only when a kind 0 attempt starts; TimeoutWatcher measures elapsed time from it.
     */
    static long startTime;
    public static boolean timedOut;
    private static ConnectionThread worker;
    private static String hintText = "";
    /**
     * Limit per attempt, so three attempts take at most 60 seconds.
     */
    static long timeoutMillis = 20000L;
    // Connection kinds tried in order; the first entry is the previously saved kind.
    public static int[] attemptOrder = new int[] {
                                           0, 1, 2
                                       };

    /**
     * In every mode but 3, the stored usr and pwd are dropped from prefs, so kind 0 falls back to
     * the credentials in settings.
     */
    public NetworkProbe() {
        GameView.stage.pmgBusy = false;
        ScreenBase.clearScreens();

        if (mode == 3) {
            GameView.pendingLines.addElement("<pmg>正在进行网络测试，请等待.");
        } else {
            GameView.prefs.remove("usr");
            GameView.prefs.remove("pwd");
            GameView.pendingLines.addElement("<pmg(i)>{link}网络测试\u001D   第一次启动客户端需要做网络测试。该过程最多持续1分钟。\u001A   {:-)}请耐心等待。");
        }

        GameView.waitTimer = 1;
        attempt = 0;
        running = true;

        if (mode == 2) {
            hintText = "(c:[userwt]确定)";
        }

        // Only mode 0 moves the saved kind to the front; for example, settingValue 2 gives the
        // order 2, 0, 1. Other modes keep whatever order attemptOrder already holds.
        if (mode == 0) {
            if (GameView.settingValue == 1) {
                attemptOrder = new int[] {
                    1, 0, 2
                };
            } else if (GameView.settingValue == 2) {
                attemptOrder = new int[] {
                    2, 0, 1
                };
            }
        }

        startAttempt(attemptOrder[attempt]);
    }

    /**
     * Returns 1 when the message was handled here and 0 when it was not.
     */
    public static int handleMessage(String message) {
        if (message.startsWith("<cach")) {
            // "<cache:key:value>" goes to settings, any other "<cach?:key:value>" to prefs
            int separatorIndex = message.indexOf(':', 7);

            // With no second colon, the message ends the probe instead of storing a value.
            if (separatorIndex > 0) {
                String key = message.substring(7, separatorIndex);
                String value = message.substring(separatorIndex + 1);

                if ('e' == message.charAt(5)) {
                    GameView.settings.put(key, value);
                } else {
                    GameView.prefs.put(key, value);
                }

                GameView.pendingLines.addElement("<setv>");
                GameView.stage.pmgBusy = false;
                GameMessageScreen.pendingList.removeAllElements();
            } else {
                if ((mode == 3) || (mode == 2)) {
                    reportResult(0);
                } else {
                    saveMode(attemptOrder[attempt]);
                    GameView.serverAddress = null;
                    GameView.pendingLines.addElement("<r>finish_getua");
                }

                running = false;
            }

            return 1;
        }

        if (message.startsWith("<r>finish_getua")) {
            if ((mode == 3) || (mode == 2)) {
                reportResult(attemptOrder[attempt]);
            } else {
                // Cleared before saveMode, so the check below sees only an address set during or
                // after that call.
                GameView.serverAddress = null;
                saveMode(attemptOrder[attempt]);

                if (GameView.serverAddress != null) {
                    String borough = (String) GameView.settings.get("borough");

                    if (GameView.scene != null) {
                        GameView.scene.selectServer(borough, GameView.serverAddress);
                    }
                } else if (StartScreen.logonDone) {
                    String borough = (String) GameView.settings.get("borough");
                    GameView.pendingLines.addElement(borough);
                } else if (GameView.scene != null) {
                    GameView.scene.selectServer((String) GameView.settings.get("borough"), null);
                    // The selectLine command is given a one-based number taken from lineNo.
                    GameView.handleCommand("\u001bselectLine" + (StartScreen.lineNo + 1));
                }
            }

            running = false;
            return 1;
        }

        // Same retry rule as TimeoutWatcher: attempts at indices 0, 1 and 2, then reason 100,
        // which falls into the failure text.
        if (message.startsWith("<jump>timeout")) {
            if (attempt < 2) {
                attempt++;
                startAttempt(attemptOrder[attempt]);
            } else {
                reportResult(100);
                running = false;
            }

            return 1;
        }

        return 0;
    }

    /**
     * Kind 0 connects directly. Kinds 1 and 2 request the list page with index 0 or 1.
     */
    public static void startAttempt(int kind) {
        switch (kind) {
            case 0:
                GameView.settingValue = 0;
                // Only kind 0 resets the clock and timedOut, and only kind 0 starts a
                // TimeoutWatcher.
                startTime = System.currentTimeMillis();
                timedOut = false;

                String serverId = GameView.lastServerId;

                if (serverId == null) {
                    serverId = "";
                }

                // Clears the session, the cached resources and any queued outgoing data before the
                // new login.
                GameView.stage.loggedIn = false;
                ResourceCache.clearAll();
                GameView.outgoing.removeAllElements();
                GameView.stage.pmgBusy = false;

                String user = (String) GameView.prefs.get("usr");

                if (user == null) {
                    user = (String) GameView.settings.get("usr");
                }

                String password = (String) GameView.prefs.get("pwd");

                if (password == null) {
                    password = (String) GameView.settings.get("pwd");
                }

                // Consists of the client version, a dot, the stored ver setting, a 0x1D separator
                // and 0.
                String versionPart = "" + GameView.instance.getVersion(null) + "." + GameView.settings.get("ver") + '\u001d' + 0;
                // If either the user or the password is missing, the request asks for a new
                // account of the current world type.
                String credentials = ((user == null) || (password == null))
                                     ? ("new" + " " + StartScreen.worldType)
                                     : (user + '\u001F' + password + "\u001Eds");
                String prefix = versionPart + '\u001d';

                // '1' marks a change of server id or user since the last login; no user, as for
                // an account request, counts as a change
                if ((serverId == null) || serverId.equals("")
                        || (serverId.equals(GameView.settings.get("lastID"))
                            && (user != null) && user.equals(GameView.settings.get("lastUsr")))) {
                    prefix += '0';
                } else {
                    prefix += '1';
                }

                // lastID and lastUsr are stored only for a non-empty id, so the next comparison is
                // against the last real id; lastUsr only when there is a user.
                if (!"".equals(serverId)) {
                    GameView.settings.put("lastID", serverId);
                    if (user != null) {
                        GameView.settings.put("lastUsr", user);
                    }
                }

                // serverId was already replaced by "" when null, so '|' is always appended; an
                // empty id yields just "|".
                if (serverId != null) {
                    prefix += ('|' + serverId);
                }

                String body = credentials + '\n' + prefix;
                String maps = (String) GameView.settings.get("#maps");

                if (maps == null) {
                    maps = "60";
                }

                // With no stored #maps value, the body ends in "\n#maps 60\n#chs".
                body += ("\n#maps " + maps + "\n#chs");
                GameView.outgoing.addElement(body);
                GameView.pendingMessage = "";
                GameView.loginStep = 0;
                GameView.waitTimer = 60;
                ScreenBase.screens.removeAllElements();
                String proxy = (String) GameView.settings.get("newproxy");
                String listServer = (String) GameView.settings.get("listsvr");
                // The full listsvr value becomes the server address, and only the part from '#'
                // onward is passed to parseHeaders. listsvr must be present and contain '#', or
                // substring throws.
                GameView.serverAddress = listServer;
                listServer = listServer.substring(listServer.indexOf("#"));

                // The worker and the watcher start only when the headers parse.
                if (GameView.parseHeaders(proxy, listServer)) {
                    worker = new ConnectionThread();
                    worker.start();
                    new TimeoutWatcher().start();
                }

                break;

            // Case 2 falls through to case 1.
            case 2:

            case 1:
                requestList(kind - 1);
                break;
        }
    }

    /**
     * Reasons 0 to 2 name the kind that succeeded. Any other value shows the failure text and
     * stores kind 0.
     */
    public static void reportResult(int reason) {
        GameView.stage.pmgBusy = false;
        ScreenBase.clearScreens();

        switch (reason) {
            case 0:
                GameView.pendingLines.addElement("<pmg(x:\u001b)" + hintText + "> 联网成功,将您的联网方式设置为\u001b3高速\u001ba");
                break;

            case 2:
                GameView.pendingLines.addElement("<pmg(x:\u001b)" + hintText + "> 联网成功,将您的联网方式设置为\u001b3普通B\u001ba");
                break;

            case 1:
                GameView.pendingLines.addElement("<pmg(x:\u001b)" + hintText + "> 联网成功,将您的联网方式设置为\u001b3普通A\u001ba");
                break;

            default:
                GameView.pendingLines.addElement("<pmg> 联网配置失败，很抱歉，无法检测到您的网络连接，请您检查您当前的网络状况是否正常，\t\t\t\t\t\t或与我们的客服联系描述您遇到的问题，\u001b3客服电话000-00000000\u001ba");
                break;
        }

        if (reason <= 2) {
            GameView.settingValue = reason;
        } else {
            GameView.settingValue = 0;
        }

        // Cleared so that later reports do not carry the mode 2 hint.
        hintText = "";
        saveMode(GameView.settingValue);
    }

    public static void requestList(int index) {
        Vector urls = new Vector();
        String ver = GameView.instance.getVersion(null);

        // The version goes into the query only if it is under 30 characters; otherwise ver=0 is
        // sent.
        if (ver.length() < 30) {
            urls.addElement("http://list.example/servers/list.jsp" + "?ver=" + ver);
        } else {
            urls.addElement("http://list.example/servers/list.jsp" + "?ver=0");
        }

        // Uses the same 20 second limit as timeoutMillis.
        new PageFetcher(urls, "CLIENTUA", index, 20000L);
    }

    /**
     * Stores the kind as a string under "setting" and then calls startLoader.
     */
    private static void saveMode(int newMode) {
        GameView.settingValue = newMode;
        GameView.settings.put("setting", "" + GameView.settingValue);
        GameView.instance.startLoader();
    }
}
