package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * The two tile layers of the map and the camera. A .map file holds big-endian shorts, layer 0
 * (ground) then layer 1 (top), each row by row; tiles are cut from the tileset left to right,
 * then top to bottom.
 */
public final class TileMap
{
	// [layer][y][x]
	public static short[][][] layers;
	// world pixel of the view's top-left corner
	public static int cameraX;
	public static int cameraY;

	private int tileSize;
	private int viewX;
	private int viewY;
	private int viewW;
	private int viewH;
	private int mapW;
	private int mapH;
	private Image[] images;

	/**
	 * The view is the screen rectangle the map is drawn into.
	 */
	public TileMap(int tileSize, int viewX, int viewY, int viewW, int viewH, boolean flag)
	{
		this.tileSize = tileSize;
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewW = viewW;
		this.viewH = viewH;
	}

	/**
	 * Reads the map from /res/ or, for a downloaded map, from record 1 of the RecordStore of that
	 * name. A map that cannot be read is left all 0 on the ground and empty on top.
	 */
	public final void init(String mapFile, Image tiles0, Image tiles1, int w, int h)
	{
		mapW = w;
		mapH = h;
		images = new Image[] {tiles0, tiles1};
		// The old layers are dropped and collected before the new ones are allocated, so both
		// never take memory at once.
		layers = null;
		System.gc();
		layers = new short[2][h][w];
		cameraX = 0;
		cameraY = 0;

		DataInputStream stream = null;
		try
		{
			InputStream in = Midlet.getResource("/res/" + mapFile);
			if(in == null)
			{
				// When the map isn't a resource, a RecordStore named like the file is read
				// instead.
				RecordStore store = RecordStore.openRecordStore(mapFile, false);
				in = new ByteArrayInputStream(store.getRecord(1));
				store.closeRecordStore();
			}
			stream = new DataInputStream(in);
			// The file holds 2 * h * w shorts; a 16x16 map is 1024 bytes.
			for(int z = 0; z < 2; z++)
			{
				for(int y = 0; y < h; y++)
				{
					for(int x = 0; x < w; x++)
					{
						layers[z][y][x] = stream.readShort();
					}
				}
			}
			stream.close();
		}
		catch(Exception e)
		{
			Log.log("Map not loaded: " + mapFile);
			// Cells read before the failure are overwritten too. Short.MAX_VALUE marks an empty
			// top cell, because render draws only ids below both tileCount and the tileset's tile
			// count.
			for(int y = 0; y < h; y++)
			{
				for(int x = 0; x < w; x++)
				{
					layers[0][y][x] = 0;
					layers[1][y][x] = Short.MAX_VALUE;
				}
			}
		}
	}

	/**
	 * Draws the visible part of layer 0, then of layer 1. Only tile ids below
	 * LevelManager.tileCount are drawn.
	 */
	public final void render(Graphics g)
	{
		if(layers == null || images == null)
		{
			return;
		}
		int clipX = g.getClipX();
		// The caller's clip is restored after drawing.
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(viewX, viewY, viewW, viewH);

		int firstX = cameraX / tileSize;
		int firstY = cameraY / tileSize;
		// This is the last column even partly visible. For example, with camera 10, view 176 and
		// tile 24, (10 + 176) / 24 = 7, so columns 0 to 7.
		int lastX = Math.min(mapW - 1, (cameraX + viewW) / tileSize);
		int lastY = Math.min(mapH - 1, (cameraY + viewH) / tileSize);
		for(int z = 0; z < 2; z++)
		{
			Image image = images[z];
			if(image == null)
			{
				continue;
			}
			int cols = image.getWidth() / tileSize;
			int count = cols * (image.getHeight() / tileSize);
			for(int y = Math.max(0, firstY); y <= lastY; y++)
			{
				for(int x = Math.max(0, firstX); x <= lastX; x++)
				{
					int tile = layers[z][y][x];
					if(tile >= 0 && tile < LevelManager.tileCount && tile < count)
					{
						// Tiles run left to right, then down. For example, tile 5 in a 4-column
						// tileset is cut from column 1, row 1.
						g.drawRegion(image, (tile % cols) * tileSize, (tile / cols) * tileSize, tileSize, tileSize, 0,
								viewX + x * tileSize - cameraX, viewY + y * tileSize - cameraY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Moves the camera, keeping the view inside the map.
	 */
	public final void moveBy(int dx, int dy)
	{
		// For example, 16 tiles of 24 and a 176-wide view give a range of 0..208. A map narrower
		// than the view gives a negative bound, and the camera stays at 0.
		cameraX = Math.max(0, Math.min(cameraX + dx, mapW * tileSize - viewW));
		cameraY = Math.max(0, Math.min(cameraY + dy, mapH * tileSize - viewH));
	}

	/**
	 * A tile changed. Tiles are drawn from the layers each frame, so nothing is cached.
	 */
	public final void update()
	{
	}

	public final void release()
	{
		images = null;
		layers = null;
	}
}
