/*
 * Draws animated images in one of three modes, chosen by which arrays are set. In the first,
 * frameParts builds each frame from several image regions listed in regionRects; in the second,
 * frameRects gives one source rectangle per frame; with neither, the image is cut into a grid of
 * frameWidth by frameHeight cells. frameSequence maps frameIndex to a frame number, and
 * setFrameSequence, nextFrame and setFrame move that index; in parts mode they also reload the
 * anchor from the frame's last entry. draw places the frame so the anchor sits at posX, posY, and
 * mirrors offsets for flip transforms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public  Image image;
	public  short frameWidth;
	public  short frameHeight;
	public  short[][] frameRects;	
	public  short[][] regionRects;	
	public  short[][][] frameParts;	
	private byte frameCount; 
	public  byte frameIndex;	
	public  byte[] frameSequence;	
	private short anchorX;
	private short anchorY;

	
	public  short posX;
	public  short posY;
	
	public  byte transform;

	// field defaults
	{
		image = null;
		frameRects = null;
		regionRects = null;
		frameParts = null;
		frameSequence = null;
		transform = 0;
	}
	
	private void reset()
	{		
		frameWidth = 0;
		frameHeight= 0;
		frameCount = 0;		
		anchorX = 0;
		anchorY = 0;
		posX = 0;
		posY = 0;
		frameIndex = 0;
		transform = 0;
	}
	
	private Sprite(){}
		
	public Sprite(Image img, short fw, short fh)
	{
		reset();		
		image = img;
		frameWidth = fw;
		frameHeight = fh;
		// The count is frames per row times rows, counting whole cells only: a 64 by 32 image with
		// 16 px frames gives 4 times 2, which is 8. The byte cast wraps any count above 127.
		frameCount = (byte)((image.getWidth() / frameWidth) * (image.getHeight() / frameHeight));
		setFrameSequence(null);
	}
	
	public Sprite(Image img, short[][] regions, short[][][] parts)
	{
		reset();		
		image = img;
		regionRects = regions;
		frameParts = parts;
		// Each entry of parts is one frame, made of parts given as region index, x offset and y
		// offset, with the anchor pair as its last entry.
		frameCount = (byte)frameParts.length;
		byte[] frame_seq = new byte[frameCount];
		byte i = frameCount;
		
		while(--i >= 0)
		{
			frame_seq[i] = i;
		}
		
		setFrameSequence(frame_seq);
	}
	
	public final void setAnchor(short x, short y)
	{
		anchorX = x;
		anchorY = y;
	}
	
	public final void setPosition(short x, short y)
	{
		posX = x;
		posY = y;
	}
	
	public final void setFrameSequence(byte[] sequence)
	{
		if(sequence == null)
		{
			// A null sequence means the identity order over all frames, from 0 to frameCount minus
			// 1.
			sequence = new byte[frameCount];
			byte i = frameCount;
			
			while(--i >= 0)
			{
				sequence[i] = i;
			}

			frameSequence = sequence;
		}
		else
		{
			frameSequence = sequence; 
		}
		
		// Any new sequence restarts from its first entry.
		frameIndex = 0;
		
		if(frameParts != null)
		{			
			int last = frameParts[frameSequence[frameIndex]].length - 1;
			setAnchor(frameParts[frameSequence[frameIndex]][last][0], frameParts[frameSequence[frameIndex]][last][1]);
		}
	}
	
	public final boolean nextFrame()
	{
		boolean ret = false;
		// Returns true when the index wraps from the end of the sequence back to 0 (for example, a
		// 4-entry sequence stepping past index 3), so callers can detect a finished loop.
		frameIndex++;
		
		if(frameIndex >= frameSequence.length)
		{
			frameIndex = 0;
			ret = true;			
		}
		
		if(frameParts != null)
		{			
			int last = frameParts[frameSequence[frameIndex]].length - 1;
			setAnchor(frameParts[frameSequence[frameIndex]][last][0], frameParts[frameSequence[frameIndex]][last][1]);
		}
		
		return ret;
	}
	
	public final void setFrame(int frame_number)
	{
		// There is no range check: frame_number must be a valid index into frameSequence.
		frameIndex = (byte)frame_number;
		
		if(frameParts != null)
		{			
			int last = frameParts[frameSequence[frame_number]].length - 1;
			setAnchor(frameParts[frameSequence[frame_number]][last][0], frameParts[frameSequence[frame_number]][last][1]);
		}
	}

	public final void draw(Graphics g)
	{
		if(frameParts != null)
		{
			short top, left;			
			short[][] fr = frameParts[frameSequence[frameIndex]];
			int last = fr.length - 1;
			
			// left and top put the anchor at the position, while mirrorX and mirrorY reflect part
			// offsets around it.
			left = (short)(posX - anchorX);
			top = (short)(posY - anchorY);

			short mirrorX = (short)(posX + anchorX);
			short mirrorY = (short)(posY + anchorY);				
								
			// The loop stops before last because that entry holds the anchor, not a part.
			for(int i = 0; i < last; i++)
			{
				short[] region = regionRects[fr[i][0]];
				
				switch(transform)				
				{
					case 0:
						GameCanvas.drawRegion(g, image, region[0], region[1], region[2], region[3], transform, left + fr[i][1], top + fr[i][2]);
						break;
						
					case 1:
						GameCanvas.drawRegion(g, image, region[0], region[1], region[2], region[3], transform, left + fr[i][1], mirrorY - fr[i][2] - region[3]);
						break;
					
					case 2:
						// With posX 50, anchorX 10, a part offset of 4 and a width of 8, the part
						// draws at 44 unflipped and at 60 - 4 - 8 = 48 flipped, the same span
						// reflected about x 50.
						GameCanvas.drawRegion(g, image, region[0], region[1], region[2], region[3], transform, mirrorX - fr[i][1] - region[2], top + fr[i][2]);						
						break;
					
					default:
						// This mode draws only transforms 0, 1 and 2; for any other, each part is
						// logged and skipped.
						Log.log("Sprite: Not supported trans = " + transform);
					break;
				}				
			}			
		}
		else if(frameRects == null)
		{
			try
			{
				// Grid frames are found by a running x offset: 8 frames of 16 px on a 64 px wide
				// image put frame 5 at x 80, giving source 16, row 1, y 16. A row holds only whole
				// frames, so a 72 px wide image wraps at 64 too.
				short tx = (short)(frameSequence[frameIndex] * frameWidth);
				short rowWidth = (short)(image.getWidth() / frameWidth * frameWidth);
				
				if(tx < rowWidth) // 1 row
				{
					GameCanvas.drawRegion(g, image, tx, 0, frameWidth, frameHeight, transform, posX - anchorX, posY - anchorY);
				}
				else // n rows and m cols
				{ 
					int xsrc = tx % rowWidth; 
					int ysrc = tx / rowWidth * frameHeight;
					
					GameCanvas.drawRegion(g, image, xsrc, ysrc, frameWidth, frameHeight, transform, posX - anchorX, posY - anchorY);
				}					
			}
			catch(Exception re)
			{		
				System.out.print(frameWidth);
				System.out.print(frameHeight);				
				System.out.print(posX - anchorX);
				System.out.print(posY - anchorY);
				
				re.printStackTrace();
			}
		}
		else
		{
			short[] fr = frameRects[frameSequence[frameIndex]];

			switch(transform)
			{
				case 7:
					// Transform 7 swaps the anchor roles: anchorY shifts x, and anchorX, less the
					// frame width, shifts y.
					GameCanvas.drawRegion(g, image, fr[0], fr[1], fr[2], fr[3], transform, posX - anchorY, posY + anchorX - fr[2]);
					break;
				case 2:
					// Flipped frames keep the anchor at the position by measuring it from the
					// other edge, for example x is posX + anchorX - width.
					GameCanvas.drawRegion(g, image, fr[0], fr[1], fr[2], fr[3], transform, posX + anchorX - fr[2], posY - anchorY);
					break;
				case 1:
					GameCanvas.drawRegion(g, image, fr[0], fr[1], fr[2], fr[3], transform, posX - anchorX, posY + anchorY - fr[3]);
					break;
				case 0:
				default:
					GameCanvas.drawRegion(g, image, fr[0], fr[1], fr[2], fr[3], transform, posX - anchorX, posY - anchorY);
					break;						                                 
			}
		}	
	}
}
