package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteData
{
	/* Rangos de frames: inicio y fin de cada animación */
	public short[] frameRanges;
	
	/* Contiene todos los Frames con sus datos :)*/
	public short[] frameParts;
	
	/* Contiene las formas parseadas de todos los sprites */
	public int[] arcShapes;	
	
	public int[] lineShapes;
	
	public int[] rectShapes;
	
	public int[] roundRectShapes;
	
	// información de partes de los sprites
	public short[] partRegions; // indexada x4
	public short[] partData; // indexada x4
	short[] partIndex; // inicio y fin de cada página en partRegions
	
	// Global
	protected Image image;

	
	// Varíos..
	private String imagePath;
		
	// constructor
	protected SpriteData (String imgPath)
	{
		imagePath = imgPath;
	}

	//Carga la imagen en el SpriteData y la deja cacheada
	public final void loadImage ()
	{
		try
		{
			if (image == null)
				image = Image.createImage(imagePath);
		}
		catch (Exception e)
		{
			System.out.println("no se puede cargar imagen: " + imagePath);
		}
	}
	
	public SpriteData ()
	{
	}
	
	// carga todos los datos del sprite
	public static SpriteData loadSpriteData (String image, String datos) throws Exception
	{
		SpriteData sprite = new SpriteData(image);
		DataInputStream dataInputStream = null;
		try
		{
			short temp_count;
			dataInputStream = new DataInputStream(new String().getClass().getResourceAsStream(datos));
			dataInputStream.readShort(); // versión
			dataInputStream.readUTF(); // imagen
			
			// Carga Frame Ranges
			short frameRanges[] = new short[dataInputStream.readByte() << 1];
			for (int i = 0; i < frameRanges.length / 2; i++)
			{
				frameRanges[i * 2]     = dataInputStream.readShort();
				frameRanges[i * 2 + 1] = dataInputStream.readShort();
			}
			
			// Carga Frames
			short frameParts[] = new short[dataInputStream.readShort() << 2];
			for (int i = 0; i < frameParts.length / 4; i++)
			{
				frameParts[i * 4]     = dataInputStream.readShort();
				frameParts[i * 4 + 1] = dataInputStream.readByte();
				frameParts[i * 4 + 2] = dataInputStream.readShort();
				frameParts[i * 4 + 3] = dataInputStream.readShort();
			}
			
			// Carga Páginas de PartRegions
			short[] regions = new short[dataInputStream.readShort()];
			short[] idRegions = new short[dataInputStream.readShort() << 1];
			short startIndex = 0;
			for (int i = 0; i < idRegions.length / 2; i++)
			{
				idRegions[i * 2] = startIndex;
				temp_count = dataInputStream.readShort();
				
				for (int j = 0; j < temp_count; j++)
				{
					regions[startIndex++] = dataInputStream.readShort(); // Region
					regions[startIndex++] = dataInputStream.readShort(); // X
					regions[startIndex++] = dataInputStream.readShort(); // Y
					regions[startIndex++] = dataInputStream.readByte(); // tipo
				}
				idRegions[i * 2 + 1] = (short)(startIndex - 1);
			}
			
			// Carga Páginas de PartData
			short partData[] = new short[dataInputStream.readShort() << 2];
			short partDataPageIndex[] = new short[dataInputStream.readByte()];
			startIndex = 0;
			short pageStart = 0;
			for (int i = 0; i < partDataPageIndex.length; i++)
			{
				partDataPageIndex[i] = pageStart;
				temp_count = dataInputStream.readShort();
				for (int j = 0; j < temp_count; j++)
				{
					partData[startIndex++] = dataInputStream.readShort(); // X
					partData[startIndex++] = dataInputStream.readShort(); // Y
					partData[startIndex++] = dataInputStream.readShort(); // W
					partData[startIndex++] = dataInputStream.readShort(); // H
				}
				pageStart += temp_count;
			}
			
			// Carga Color Arcs
			int arcShapes[] = new int[dataInputStream.readShort() * 5];
			for (int i = 0; i < arcShapes.length / 5; i++)
			{
				arcShapes[i * 5]     = dataInputStream.readShort(); // W
				arcShapes[i * 5 + 1] = dataInputStream.readShort(); // H
				arcShapes[i * 5 + 2] = dataInputStream.readShort(); // ángulo inicial
				arcShapes[i * 5 + 3] = dataInputStream.readShort(); // ángulo del arco
				arcShapes[i * 5 + 4] = dataInputStream.readInt();   // Color
			}

			// Carga LineShapes
			int lineShapes[] = new int[dataInputStream.readShort() * 3];
			for (int i = 0; i < lineShapes.length / 3; i++)
			{
				lineShapes[i * 3]     = dataInputStream.readShort(); // X
				lineShapes[i * 3 + 1] = dataInputStream.readShort(); // Y
				lineShapes[i * 3 + 2] = dataInputStream.readInt();   // Color
			}

			// Carga Rects
			int rectShapes[] = new int[dataInputStream.readShort() * 3];
			for (int i = 0; i < rectShapes.length / 3; i++)
			{
				rectShapes[i * 3]     = dataInputStream.readShort(); // W
				rectShapes[i * 3 + 1] = dataInputStream.readShort(); // H
				rectShapes[i * 3 + 2] = dataInputStream.readInt();   // Color
			}

			// Carga RoundRects
			int roundRectShapes[] = new int[dataInputStream.readShort() * 5];
			for (int i = 0; i < roundRectShapes.length / 5; i++)
			{
				roundRectShapes[i * 5]     = dataInputStream.readShort(); // W
				roundRectShapes[i * 5 + 1] = dataInputStream.readShort(); // H
				roundRectShapes[i * 5 + 2] = dataInputStream.readShort(); // ancho del arco
				roundRectShapes[i * 5 + 3] = dataInputStream.readShort(); // alto del arco
				roundRectShapes[i * 5 + 4] = dataInputStream.readInt();   // Color
			}
			
			// Carga pageTree (se lee pero no se usa)
			short pageTree[] = new short[dataInputStream.readShort() << 1];
			for (int i = 0; i < pageTree.length / 2; i++)
			{
				pageTree[i * 2] = dataInputStream.readShort();     // idPageTree
				pageTree[i * 2 + 1] = dataInputStream.readShort(); // Tamaño de subpagetree
			}

			// assign
			sprite.frameRanges = frameRanges;
			sprite.frameParts = frameParts;
			sprite.partIndex = idRegions;
			sprite.partRegions = regions;
			sprite.partData = partData;
			sprite.arcShapes = arcShapes;
			sprite.lineShapes = lineShapes;
			sprite.rectShapes = rectShapes;
			sprite.roundRectShapes = roundRectShapes;
			return sprite;
		}
		catch(Exception e)
		{ throw e; }
		finally
		{
			dataInputStream.close();
		}
	}
}
