package HH.com.main;

final class NetworkThread extends Thread
{
  private NameConfirmListener owner;
  private int flag;

  NetworkThread(NameConfirmListener listener, int flag)
  {
    owner = listener;
    this.flag = flag;
  }

  /**
   * Runs the photo upload with the given flag on this thread, not the caller's.
   */
  public final void run()
  {
    owner.dialog.uploadPhoto(flag);
  }
}
