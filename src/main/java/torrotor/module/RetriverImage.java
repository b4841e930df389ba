/*
 * Runs module.retrieveImage for one image as a Runnable, keeping either the result or the thrown
 * exception. getImage rethrows that exception, and returns null until run has completed.
 */
package torrotor.module;

import sellemex.types.CImage;

final class RetriverImage
	implements Runnable
{
  final Img3DModule module;
  final CImage cimage;
  private Exception m_Exception;


  RetriverImage(Img3DModule module, CImage image)
  {
    super();
    this.module = module;
    this.cimage = image;
    this.aretrievedImage = null;
    this.m_Exception = null;
  }

  private CImage aretrievedImage;

  @Override
  public void run()
  {
    try
    {
      this.aretrievedImage = this.module.retrieveImage(this.cimage);
    }
    catch(Exception e)
    {
      this.m_Exception = e;
    }
  }

  public CImage getImage()
    throws Exception
  {
    if(m_Exception != null)
    {
      throw m_Exception;
    }
    return aretrievedImage;
  }
}
