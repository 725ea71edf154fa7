package HH.com.main;

final class NetworkThread extends Thread
{
  private ConfirmClickListener owner;

  NetworkThread(ConfirmClickListener paramButtonListener)
  {
    owner = paramButtonListener;
  }

  /**
   * Runs the photo upload with argument 0 on this thread, not the caller's.
   */
  public final void run()
  {
    owner.owner.activity.uploadPhoto(0);
  }
}
