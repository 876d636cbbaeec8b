/*
 * Holds an RGBA colour as floats in 0..1, defaulting to opaque white, and applies it to GL.
 */
package engine.detail;

import adapter.AdaEGL11;

public class Color
{
	public float red;
	public float green;
	public float blue;
	public float alpha;
	
	public Color()
	{
		red=1;
		green=1;
		blue=1;
		alpha=1;
	}
	
	public Color(int color)
	{
		setColor(color);
	}
	
	public void set(float red,float green,float blue,float alpha)
	{
		this.red=red;
		this.green=green;
		this.blue=blue;
		this.alpha=alpha;
	}
	
	/**
	 * Takes 0xRRGGBB and ignores the top byte: 0xFF8000 gives red 1.0, green 128/255 ≈ 0.502, blue
	 * 0 and alpha 1.
	 */
	public void setColor(int color)
	{
		int red=(color>>>16)&0xFF;
		int green=(color>>>8)&0xFF;
		int blue=(color>>>0)&0xFF;
		
		setRgba(red,green,blue,100);
	}
	
	/**
	 * RGB uses a 0..255 scale but alpha uses 0..100, so alpha 50 gives 0.5.
	 */
	public void setRgba(int red,int green,int blue,int alpha)
	{
		this.red=red/255f;
		this.green=green/255f;
		this.blue=blue/255f;
		this.alpha=alpha/100f;
	}
	
	public void applyGl(AdaEGL11 gl)
	{
		gl.glColor4f(red,green,blue,alpha);
	}
}
