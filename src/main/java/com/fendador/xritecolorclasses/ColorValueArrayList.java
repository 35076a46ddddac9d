/*
 * Keeps a list of ColorValue readings in two places at once: the inherited ArrayList storage and a
 * private mirror list, colors_. Every mutating method writes to both lists so that they stay in
 * step. Reads such as size, colorAtIndex, the color-space filters and the array exports go through
 * colors_, while the for-each loops in the static converters walk the inherited storage. Static
 * helpers convert between XYZ and Yxy, either one value at a time or over a whole list.
 * colorSpace_ only records a space for the list and does not restrict what is added.
 */
package com.fendador.xritecolorclasses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * Generic color data manager
 */
public class ColorValueArrayList extends ArrayList<ColorValue>
{
	/**
	 * Mirror of the inherited elements; each mutator updates this list first and then super, so
	 * both must hold the same elements in the same order.
	 */
	private ArrayList<ColorValue> colors_;
	/**
	 * Stays null in the no-argument and list constructors until setColorSpace is called.
	 */
	private CEColorSpace colorSpace_;
	private static final long serialVersionUID = 8014067635695701525L;
	
	public ColorValueArrayList()
	{
		colors_ = new ArrayList<ColorValue>();
	}
	
	public ColorValueArrayList(ArrayList<ColorValue> colorArray)
	{
		colors_ = new ArrayList<ColorValue>();
		addColors(colorArray);
	}
	
	/**
	 * Reads values as packed tuples, three per color for XYZ and four for YXY, so six values in
	 * XYZ become two colors; values.length must be a multiple of the tuple size, or reading
	 * values[i+1] onward runs past the end and throws. Any other space adds nothing but still
	 * records the space.
	 */
	public ColorValueArrayList(double[] values, CEColorSpace colorSpace)
	{
		colorSpace_ = colorSpace;
		colors_ = new ArrayList<ColorValue>();
		int i = 0;
		switch (colorSpace)
		{
			case XYZ:
			{
				while (i < values.length)
				{
					addColor(new XyzColorValue(values[i], values[i+1], values[i+2]));
					i = i + 3;
				}
				break;
			}
			case YXY:
			{
				while (i < values.length)
				{
					addColor(new YxyColorValue(values[i], values[i+1], values[i+2], values[i+3]));
					i = i + 4;
				}
				break;
			}
			default:
				break;
		}
	}
	
	public void addColor(ColorValue singleColor)
	{
		colors_.add(singleColor);
		super.add(singleColor);
	}

	public void addColors(ArrayList<ColorValue> colorArray)
	{
		colors_.addAll(colorArray);
		super.addAll(colorArray);
	}
	
	/**
	 * Walks colors_ and drops every element equal to singleColor, so duplicates all go; on each
	 * match super.remove takes the first equal element from the inherited storage, so both lists
	 * lose the same count.
	 */
	public void removeColor(ColorValue singleColor)
	{
		Iterator<ColorValue> iterator = colors_.iterator();
		while (iterator.hasNext())
		{
			ColorValue color = iterator.next();
			if (color.equals(singleColor))
			{
				iterator.remove();
				super.remove(color);
			}
		}
	}

	public void removeColors(ArrayList<ColorValue> colorArray)
	{
		colors_.removeAll(colorArray);
		super.removeAll(colorArray);
	}
	
	/**
	 * Indexes colors_, so an index outside 0..size()-1 throws IndexOutOfBoundsException.
	 */
	public ColorValue colorAtIndex(int index)
	{
		ColorValue color = colors_.get(index);
		return color;

	}
	
	public ArrayList<ColorValue> getColorValuesWithColorSpace(CEColorSpace colorSpace)
	{
		ArrayList<ColorValue> colorValueArray = new ArrayList<ColorValue>();
		for (ColorValue currentColor : colors_)
		{
			if (currentColor.getColorSpace() == colorSpace)
			{
				colorValueArray.add( currentColor );
			}
		}
		return colorValueArray;
	}
	
	/**
	 * Keeps each color whose space appears anywhere in colorSpaces, in list order, so {XYZ, YXY}
	 * keeps both kinds; the break stops a color from being added once per matching entry.
	 */
	public ArrayList<ColorValue> getColorValuesByFirstColorSpaceFound(CEColorSpace[] colorSpaces)
	{
		ArrayList<ColorValue> colorValueArray = new ArrayList<ColorValue>();
		
		for (ColorValue currentColor : colors_)
		{
			for (int i = 0; i < colorSpaces.length; i++)
			{
				CEColorSpace currentSpace = colorSpaces[i];
				if (currentColor.getColorSpace() == currentSpace)
				{
					colorValueArray.add( currentColor );
					break;
				}
			}
		}
		return colorValueArray;
	}
	
	public void setColorSpace(CEColorSpace colorSpace)
	{
		colorSpace_ = colorSpace;
	}
	
	/**
	 * Upper-cases with Locale.US and trims before matching, so " xyz " selects XYZ; an
	 * unrecognised name leaves colorSpace_ unchanged.
	 */
	public void setColorSpace(String colorSpaceName)
	{
		colorSpaceName = colorSpaceName.toUpperCase(Locale.US);
		colorSpaceName = colorSpaceName.trim();
		
		if (colorSpaceName.equals("RGB"))
		{
			colorSpace_ = CEColorSpace.RGB;
		}
		else if (colorSpaceName.equals("XYZ"))
		{
			colorSpace_ = CEColorSpace.XYZ;
		}
		else if (colorSpaceName.equals("YXY"))
		{
			colorSpace_ = CEColorSpace.YXY;
		}
		
	}
	
	public CEColorSpace getColorSpace()
	{
		return colorSpace_;
	}

	public ColorValue[] toColorValueArray()
	{
		ColorValue[] colorValueArray = new ColorValue[colors_.size()];
		int index = 0;
		
		for (int currentFileIndex=0; currentFileIndex < colorValueArray.length; currentFileIndex++)
		{
			colorValueArray[index] = colors_.get(currentFileIndex);
			index++;
		}
		
		return colorValueArray;
	}

	/**
	 * Flattens the first getNumberOfCoordinates() coordinates of each color end to end, so two XYZ
	 * colors give six doubles; mixed spaces give tuples of differing widths with no separator.
	 */
	public double[] toDoubleArray()
	{
	
		ArrayList<Double> colorData = new ArrayList<Double>();
		
		for (int colorIndex=0; colorIndex < colors_.size(); colorIndex++)
		{
			ColorValue color = colors_.get(colorIndex);
			
			for (int i = 0; i < color.getNumberOfCoordinates(); i++)
			{
				colorData.add(color.getCoordinates()[i]);
			}
		}
		
		// Convert the coordinates into a primitive array
		int arrayCount = colorData.size();
		double properArray[] = new double[arrayCount];
		for (int i = 0; i < arrayCount; i++) properArray[i] = colorData.get(i).doubleValue();
		
		return properArray;
	}
	
	/**
	 * x = X/(X+Y+Z) and y = Y/(X+Y+Z), with Y kept as luminance and the fourth slot set to 0;
	 * X=20, Y=30, Z=50 gives x=0.2, y=0.3. A sum of 0 yields NaN.
	 */
	public static ColorValue convertXyzToYxy (XyzColorValue xyzColorValue)
	{
		double x = xyzColorValue.getX();
		double y = xyzColorValue.getY();
		double z = xyzColorValue.getZ();
		
		double temp = x + y + z;
		return new YxyColorValue(y, x/temp, y/temp, 0);
	}
	
	/**
	 * Each element must be an XyzColorValue or the cast throws ClassCastException; the result's
	 * colorSpace_ stays null.
	 */
	public static ColorValueArrayList convertXyzToYxy(ColorValueArrayList xyzColorValues)
	{
		ColorValueArrayList yxyColorValues = new ColorValueArrayList();
		for (ColorValue color : xyzColorValues)
		{
			ColorValue yxyColor = convertXyzToYxy((XyzColorValue)color);
			yxyColorValues.add(yxyColor);
		}
		return yxyColorValues;
	}
	
	/**
	 * X = Y/y*x and Z = Y/y*(1-x-y), so Y=30, x=0.2, y=0.3 gives X=20, Z=50; little y of 0 yields
	 * infinite or NaN values, and the fourth Yxy slot is not used.
	 */
	public static ColorValue convertYxyToXyz(YxyColorValue yxyColorValue)
	{
		double bigY = yxyColorValue.getBigY();
		double x = yxyColorValue.getX();
		double littleY = yxyColorValue.getLittleY();
		
		double bigX = bigY/littleY * x;
		double bigZ = bigY / littleY * (1 - x - littleY);
		
		return new XyzColorValue(bigX, bigY, bigZ);
		
	}
	
	public static ColorValueArrayList convertYxyToXyz(ColorValueArrayList yxyColorValues)
	{
		ColorValueArrayList xyzColorValues = new ColorValueArrayList();
		for (ColorValue color : yxyColorValues)
		{
			ColorValue xyzColor = convertYxyToXyz((YxyColorValue)color);
			xyzColorValues.add(xyzColor);
		}
		return xyzColorValues;
	}

	
	/**
	 * Each override below applies the same change to colors_ before delegating, which keeps reads
	 * through colors_ aligned with the inherited storage.
	 */
	@Override
	public boolean add(ColorValue colorValue)
	{
		colors_.add(colorValue);
		return super.add(colorValue);
	}

	@Override
	public void add(int location, ColorValue colorValue)
	{
		colors_.add(location, colorValue);
		 super.add(location, colorValue);
	}

	@Override
	public boolean addAll(Collection<? extends ColorValue> collection)
	{
		colors_.addAll(collection);
		return super.addAll(collection);
	}

	@Override
	public boolean addAll(int location, Collection<? extends ColorValue> collection)
	{
		colors_.addAll(location, collection);
		return super.addAll(location, collection);
	}

	/**
	 * colors_ is changed first, so an out-of-range index throws before super is touched.
	 */
	@Override
	public ColorValue remove(int index)
	{
		colors_.remove(index);
		return super.remove(index);
	}

	@Override
	public boolean remove(Object object)
	{
		colors_.remove(object);
		return super.remove(object);
	}	

	@Override
	public ColorValue set(int index, ColorValue colorValue)
	{
		colors_.set(index, colorValue);
		return super.set(index, colorValue);
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		colors_.removeAll(collection);
		return super.removeAll(collection);
	}

	@Override
	public void clear()
	{
		colors_.clear();
		super.clear();
	}

	/**
	 * Reports the size of colors_, while get(int) and iteration use the inherited storage, so the
	 * two agree only while every change goes through these overrides.
	 */
	@Override
	public int size()
	{
		return colors_.size();
	}
	
}
