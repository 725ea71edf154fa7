package HH.com.main;

/** 在新线程中执行回调。 */
final class CallbackThread extends Thread {

	/** 主机。 */
	private GameMessageScreen owner;

	/**
	 * 文本。
	 *
	 * @see #CallbackThread(GameMessageScreen, String)
	 * @see #run()
	 */
	private final String message;

	/**
	 * 构造函数
	 *
	 * @param host
	 *            主机
	 * @param text
	 *            文本
	 */
	CallbackThread(final GameMessageScreen host, final String text) {
		super();
		owner = host;
		message = text;
	}

	@Override
	public void run() {
		GameMessageScreen.gameCallback(message);
	}
}
