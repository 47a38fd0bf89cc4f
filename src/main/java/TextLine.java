/*
 * Shows one non-selectable line of text and splits long strings into such lines. Font and width
 * are static and shared by every line; wrap measures with that font against width minus a 35-pixel
 * margin. Painting uses the shared font unless an override is set, shifts by xOffset, and asks the
 * view to draw a highlight when one is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLine implements Item {
	private String text;
	
	/**
	 * Must be set before paint, wrap or getBaseline run.
	 */
	private static Font font;
	private Font overrideFont = null;
	private int xOffset = 0;
	
	private static int width = 100;
	
	private boolean highlighted;
	private int highlightIndex;
	private Micro micro;
	
	public TextLine(String text, Micro micro) {
		this.text = text;
		this.micro = micro;
		highlighted = false;
		highlightIndex = 0;
		overrideFont = null;
	}
	
	public static int getBaseline() {
		return font.getBaselinePosition();
	}
	
	public static void setFont(Font f) {
		font = f;
	}
	
	public static void setWidth(int w, int h) {
		// The height argument is not stored.
		width = w;
	}
	
	public void setText(String text) { this.text = text; }
	
	public boolean isSelectable() { return false; }
	
	public void handleKey(int index) {
		;
	}
	
	public void paint(Graphics g, int y, int x) {
		// Saved so the caller's font is restored after drawing.
		Font oldFont = g.getFont();
		g.setFont(font);
		if(overrideFont != null)
			g.setFont(overrideFont);
		g.drawString(text, x + xOffset, y, Graphics.TOP | Graphics.LEFT);
		if(highlighted) {
			micro.view.drawHighlight(g, highlightIndex, x, y);
		}
		g.setFont(oldFont);
	}
	
	public static TextLine[] wrap(String line, Micro micro) {
		int start = 0, end = 0, margin = 35;
		Vector lines = new Vector();
		
		while(start < line.length()) {
			//find pos such that pos-start fit on the line
			int pos = start;
			
			if(pos == -1) {
				end = pos = line.length();
			}
			
			// With the default width 100, text grows until it measures 65 pixels.
			while(end < line.length() && font.substringWidth(line, start, pos-start) < width - margin) {
				pos++;
				end = pos;
				
				if(pos == -1) {
					if(font.substringWidth(line, start, line.length() - 1 - start) <= width - margin)
						end = line.length();
					break;
				}
			}
			
			//create a new line
			TextLine thisLine = new TextLine(line.substring(start, end), micro);
			lines.addElement(thisLine);
			end++;
			
			// The next piece starts where this one ended.
			start = end - 1;
		}
		
		TextLine[] ret = new TextLine[lines.size()];
		
		lines.copyInto(ret);
		
		return ret;
	}
	
	public void setXOffset(int x) { xOffset = x; }
	
	public void setHighlight(boolean h, int i) {
		highlighted = h;
		highlightIndex = i;
	}
}
