/*
 * Animates and draws frames from sprite data kept in a static pool shared by every Sprite, with
 * one slot per pool id filled only by the first sprite that asks for it. setAnimation picks an
 * animation's frame range, and setFrame resolves the current frame to a part page. update, called
 * once per tick, moves to the next frame when the frame's duration has passed on
 * SaboresCanvas.frameTime. draw walks the page's parts, drawing image regions or coloured shapes
 * shifted by offsetX and offsetY. setNextAnimation plays one animation and then returns to the one
 * that was playing before.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	// Pool de sprites
	private static SpriteData[] spriteData;
	private int           dataIndex;
	private int           frameIndex;
	private int           frameOffset;
	/**
	 * Inclusive range length: a range of 4..7 gives 4.
	 */
	public int           frameCount;
	
	private boolean       finished = false; // si finalizo de animar una vez
	
	// índice en partIndex con el que dibuja
	private int           partStart;
	
	// AutoAnim
	private long          lastFrameTime;
	
	// posicionar SpriteData2D
	private int           offsetX;
	private int           offsetY;
	public boolean       positioned;

	/**
	 * Animation to restore once the animation set by setNextAnimation has finished.
	 */
	private int           pendingFrame;
	private boolean       pendingSet;

	// constructor con posición fija, carga datos en el pool 0
	public Sprite (int poolId, String image, String datos, int ignoredSize, int ignoredPosition, int poolSize)
	{
		loadData(0, image, datos, poolSize);
		positioned = true;
		offsetX = 120;
		offsetY = 120;
	}
	
	// constructor sin posición
	public Sprite (int poolId, String image, String datos, int poolSize)
	{
		loadData(poolId, image, datos, poolSize);
		positioned = false;
	}
	
	// carga datos de pool
	private void loadData (int poolId, String image, String datos, int poolSize)
	{	
		/* Constructor creador del pool */
		if (spriteData == null)
		{
			// The first sprite fixes the pool size; later poolSize arguments are ignored.
			spriteData = new SpriteData[ poolSize ];
		}
		else if (poolId >= spriteData.length)
		{
			System.out.println("id de pool mayor al permitido.. se expande el pool de datos.. evitarlo por favor");
			// Grows to exactly poolId + 1 slots: with 4 slots and poolId 6 the new pool has 7,
			// keeping the old entries.
			SpriteData[] newPool = new SpriteData[poolId + 1];
			for (int i = 0; i < spriteData.length; i++)
			{
				newPool[i] = spriteData[i];
			}
			spriteData = newPool;
		}

		try
		{
			dataIndex = poolId;
			// An existing slot is reused even if image or datos differ from the first load.
			if (spriteData[dataIndex] == null)
				spriteData[dataIndex] = SpriteData.loadSpriteData(image, datos);
		}
		catch (Exception e)
		{
			// On failure the slot stays null.
			System.out.println("error al tratar de crear data de sprites");
			e.printStackTrace();
		}
	}
	
	public final void setAnimation (int frame)
	{
		frameIndex = frame;
		// frameRanges stores a start/end pair per animation. For animation 1 with pair (3, 8), fr
		// is 2 and frameCount is 6.
		int fr = frameIndex << 1;
		frameCount = spriteData[dataIndex].frameRanges[fr + 1] - spriteData[dataIndex].frameRanges[fr] + 1;
		// Also resets the frame timer.
		setFrame(0);
		finished = false;
	}
	
	public final int getFrameIndex ()
	{
		return frameIndex;
	}
	
	public final int getFrameCount ()
	{
		return frameCount;
	}
	
	public final int getOffset ()
	{
		return frameOffset;
	}

	public final void setFrame (int offset)
	{
		frameOffset = offset;
		lastFrameTime = SaboresCanvas.frameTime; // para timed
		
		// Absolute frame = range start + offset. Each frame record is 4 shorts, and the first is
		// the part page.
		int _offset = spriteData[dataIndex].frameRanges[(frameIndex << 1) ] + offset;
		partStart = spriteData[dataIndex].frameParts[(_offset << 2)];
	}

	public final void update ()
	{
		// The pending animation is only restored after the current one reports finished.
		if (pendingSet && finished)
		{
			pendingSet = false;
			setAnimation(pendingFrame);
		}
		
		int offset = spriteData[dataIndex].frameRanges[(frameIndex << 1)] + frameOffset;

		// completa timer
		if (!((SaboresCanvas.frameTime - lastFrameTime) / 100 >= spriteData[dataIndex].frameParts[(offset << 2) + 1]))
		{
			return;
		}
		
		// si completo el timer...
		lastFrameTime = SaboresCanvas.frameTime;
		// Set on the step into the last frame. With 4 frames, leaving offset 2 sets it; with 1
		// frame it is set on every step.
		if (frameOffset >= frameCount - 2)
		{
			finished = true;
		}
		
		// setea el siguiente frame
		if (frameOffset >= frameCount - 1)
		{
			setFrame(0);
		}
		else
		{
			setFrame(frameOffset + 1);
		}
	}
	
	public final void setNextAnimation (int frame)
	{
		pendingSet = true;
		// Saves the animation now playing so update can return to it.
		pendingFrame = frameIndex;
		setAnimation(frame);
	}

	public final void draw (Graphics g)
	{
		// prevent null paint
		if (spriteData[dataIndex].image == null)
		{
			System.out.println("no hay imagenes cargadas para esta sprite");
			return;
		}
		
		// partIndex holds a start and end pair per page in partRegions. Each part takes 4 shorts:
		// region, x, y, type.
		int index = spriteData[dataIndex].partIndex[(partStart << 1)];
		short max = spriteData[dataIndex].partIndex[(partStart << 1) + 1];
		
		// dibuja el frame :)..
		int x, y, transform;
		
		byte unionType;

		short idRegion;
		int t1;

		while (index < max)
		{
			idRegion = spriteData[dataIndex].partRegions[index++];
			x = spriteData[dataIndex].partRegions[index++];
			y = spriteData[dataIndex].partRegions[index++];
			unionType = (byte)spriteData[dataIndex].partRegions[index++];
			
			t1 = idRegion * 5;
			
			// Even types are image regions. Bits 1 and 2 pick the transform: type 2 mirrors, type
			// 4 rotates 180, and type 6 gives 3, which draws untransformed.
			if ((unionType & 1) == 0)
			{
				byte trans = (byte)(unionType & 7);
				
				transform = (byte)(trans >> 1);
				
				t1 = idRegion << 2;
				
				int px = spriteData[dataIndex].partData[t1++];
				int py = spriteData[dataIndex].partData[t1++];
				int pw = spriteData[dataIndex].partData[t1++];
				int ph = spriteData[dataIndex].partData[t1];
				
				// idRegion is reused to hold the drawRegion transform value.
				idRegion = 0;
				x += offsetX;
				y += offsetY;
				
				if (transform == 1)
				{
					idRegion = 2; // espejo
				}
				else if (transform == 2)
				{
					idRegion = 3; // rotación 180°
				}

				g.drawRegion(spriteData[dataIndex].image, px, py, pw, ph, idRegion, x, y, 0);
			}
			else
			{
				// Odd types pick a shape: 1/3 arc outline or fill, 5 line, 7/9 rectangle, 11/13
				// rounded rectangle. Other odd values draw nothing.
				if ((unionType == 1 || unionType == 3))
				{
					int pcx = spriteData[dataIndex].arcShapes[t1++];
					int pcy = spriteData[dataIndex].arcShapes[t1++];
					int pa = spriteData[dataIndex].arcShapes[t1++];
					int pb = spriteData[dataIndex].arcShapes[t1++];
					int color = spriteData[dataIndex].arcShapes[t1];

					boolean fill = unionType == 3;
					x += offsetX;
					y += offsetY;
					g.setColor(color);

					if (fill)
						g.fillArc(x, y, pcx, pcy, pa, pb);
					else
						g.drawArc(x, y, pcx, pcy, pa, pb);
	
				} else if (unionType == 5)
				{
					t1 = idRegion * 3;
					int p0 = spriteData[dataIndex].lineShapes[t1++];
					int p1 = spriteData[dataIndex].lineShapes[t1++];
					int color = spriteData[dataIndex].lineShapes[t1];
					int px = x + offsetX;
					int py = p0 + offsetX;
					int pcx = y + offsetY;
					int pcy = p1 + offsetY;
					g.setColor(color);
					// Draws from (x+offsetX, y+offsetY) to (p0+offsetX, p1+offsetY), whatever the
					// variable names suggest.
					g.drawLine(px, pcx, py, pcy);

				} else if (unionType == 7 || unionType == 9)
				{
					t1 = idRegion * 3;
					
					final int p0 = spriteData[dataIndex].rectShapes[t1++];
					final int p1 = spriteData[dataIndex].rectShapes[t1++];
					final int color = spriteData[dataIndex].rectShapes[t1];
					boolean fill = unionType == 9;
					g.setColor(color);
					
					x += offsetX;
					y += offsetY;
	
					if (fill)
						g.fillRect(x, y, p0, p1);
					else g.drawRect(x, y, p0, p1);

				} else if (unionType == 11 || unionType == 13)
				{
					t1 = idRegion * 5;

					int px = spriteData[dataIndex].roundRectShapes[t1++];
					int py = spriteData[dataIndex].roundRectShapes[t1++];
					int pa = spriteData[dataIndex].roundRectShapes[t1++];
					int pb = spriteData[dataIndex].roundRectShapes[t1++];

					int color = spriteData[dataIndex].roundRectShapes[t1];

					boolean fill = unionType == 13;
					x += offsetX;
					y += offsetY;
					g.setColor(color);
					if (fill)
						g.fillRoundRect(x, y, px, py, pa, pb);
					else g.drawRoundRect(x, y, px, py, pa, pb);

				}
			}
		}
	}

	// cambia la posicion del sprite...
	public final void setPosition (int offsetX, int offsetY)
	{
		positioned = true;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	// has modified the position?
	public final boolean isPositioned ()
	{
		return positioned;
	}

	// recarga imagen
	public final void load ()
	{
		// draw returns early while the shared image is null; this fills it if it is still missing.
		spriteData[dataIndex].loadImage();
	}

	// libera los datos de este sprite en el pool
	public final void release ()
	{
		spriteData[dataIndex] = null;
	}
}
