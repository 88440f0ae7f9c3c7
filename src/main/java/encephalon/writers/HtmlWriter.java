/*
 * Builds the body of an HTML page in one buffer through calls that each append a tag, a table cell
 * or canvas JavaScript, then merges that buffer into a page template read from the classpath.
 * Block tags come in Start/End pairs that raise and lower a tab depth, so output nests properly
 * only when callers close tags in the reverse order they opened them. The canvas drawing calls
 * emit statements on a script variable ctx, which initializeCanvasJS defines, so they belong after
 * it inside a script block. getString is the last step: it reads the template once and returns the
 * finished page.
 */
package main.java.encephalon.writers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import main.java.encephalon.locale.LocaleBase;

public class HtmlWriter {
	/**
	 * These must stay compile-time constants because getString switches on the placeholders built
	 * from them; a value computed at run time would stop that switch compiling.
	 */
	public final String KEYWORD_TITLE = "title";
	public final String KEYWORD_BODY = "body";
	
	public final String TEMPLATE_TITLE_PLACEHOLDER = "${" + KEYWORD_TITLE + "}";
	public final String TEMPLATE_BODY_PLACEHOLDER = "${" + KEYWORD_BODY + "}";
	
	public final LocaleBase locale;
	
	/**
	 * Number of tabs indent writes before the next tag; Start methods raise it and End methods
	 * lower it.
	 */
	private int indentationDepth;
	/**
	 * Holds the body text; 4096 is only the starting capacity.
	 */
	private StringBuilder stringBuilder;
	private BufferedReader template;
	
	public HtmlWriter(int indentationDepth, LocaleBase locale) {
		this.indentationDepth = indentationDepth;
		
		stringBuilder = new StringBuilder(4096);
		
		this.locale = locale;
		
		try {
			// If the resource is absent, getResourceAsStream returns null, the InputStreamReader
			// constructor throws NullPointerException, which is caught here, and template stays
			// null. The reader decodes with the platform default charset.
			InputStream stream = this.getClass().getClassLoader().getResourceAsStream("main/resource/template.htm");
			template = new BufferedReader(new InputStreamReader(stream));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a line-break tag but no \r\n, so the next call continues on the same text line. The
	 * offset shifts the depth for later lines, not this one.
	 */
	public void writeln(String s, int indentationOffset) {
		indent(stringBuilder);
		stringBuilder.append(s + "<br/>");
		indentationDepth += indentationOffset;
	}
	
	public void canvas(String name, int x, int y, int indentationOffset, int overlayOffset, int zIndex) {
		// x and y become the canvas width and height, overlayOffset is written as the CSS top
		// value and zIndex as z-index. Nothing is indented and the depth does not change.
		stringBuilder.append("<canvas id=\"" + name + "\" width=\"" + x + "\" height=\"" + y + "\" style=\"border:1px solid #d3d3d3; position:relative; top:" + overlayOffset + "; z-index:" + zIndex + "\">Your browser does not support the HTML5 canvas tag.</canvas>\r\n");
	}
	
	public void canvas(String name, int x, int y, int indentationOffset, int overlayOffset, int zIndex, String pointerEvents) {
		// Same markup with an added CSS pointer-events value, such as none, which controls whether
		// the canvas receives mouse events.
		stringBuilder.append("<canvas id=\"" + name + "\" width=\"" + x + "\" height=\"" + y + "\" style=\"border:1px solid #d3d3d3; position:relative; top:" + overlayOffset + "; z-index:" + zIndex + "; pointer-events:" + pointerEvents + "\">Your browser does not support the HTML5 canvas tag.</canvas>\r\n");
	}

	public void canvas(String name, int x, int y, int indentationOffset) {
		// Uses top 0 and z-index 0.
		canvas(name, x, y, indentationOffset, 0, 0);
	}
	
	public void canvasInputDiv(String name, String borderColor) {
		// Places an input field 20px from the top and left of its positioned ancestor with z-index
		// 30, above canvases written with a lower zIndex.
		stringBuilder.append("<div id=\"" + name + "\" style=\"position:absolute; background-color:#FF6060; top:20px; left:20px; z-index:30\"><input name=\"entry\" size=\"3\" style=\"border-width:2px; border-style:solid; border-color:" + borderColor + "\"/></div>");
	}
	
	public void script_Start() {
		indent(stringBuilder);
		stringBuilder.append("<script>\r\n");
		indentationDepth++;
	}
	
	public void script_Start(String type) {
		indent(stringBuilder);
		stringBuilder.append("<script type=\"" + type + "\">\r\n");
		indentationDepth++;
	}

	public void script_End() {
		// Lowering the depth before indenting puts the closing tag at the column of its opening
		// tag.
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</script>\r\n");
	}
	
	public void initializeCanvasJS(String name) {
		// The arc drawn after the declaration is at the fixed point (600, 300) with radius 3 and
		// line width 2.
		stringBuilder.append("var ctx = document.getElementById(\"" + name + "\").getContext(\"2d\");\r\n");
		drawArc(600, 300, 3, 2, "#00C0C0");
	}
	
	public void drawArc(int x, int y, int r, int width, String color) {
		// Strokes a full circle centred on (x, y), from angle 0 to 2π.
		stringBuilder.append("ctx.beginPath();\n");
		stringBuilder.append("ctx.lineWidth = " + width + ";");
		stringBuilder.append("ctx.arc(" + x + "," + y + "," + r + ",0,2*Math.PI);");
		stringBuilder.append("ctx.strokeStyle=\"" + color + "\";");
		stringBuilder.append("ctx.stroke();\n");
	}
	
	public void drawCanvasLine(String name, float width, String color, int xA, int yA, int xB, int yB) {
		// Draws fully opaque.
		drawCanvasLine(name, width, color, 1, xA, yA, xB, yB);		
	}
	
	public void drawCanvasLine(String name, float width, String color, float alpha, int xA, int yA, int xB, int yB) {
		stringBuilder.append("ctx.beginPath();\n");
		// globalAlpha and lineWidth stay set on ctx after this call because no save/restore
		// surrounds it, so later drawing inherits them unless it sets its own.
		stringBuilder.append("ctx.globalAlpha = " + alpha +";");
		stringBuilder.append("ctx.lineWidth = " + width + ";");
		stringBuilder.append("ctx.moveTo(" + xA + "," + yA + ");");
		stringBuilder.append("ctx.lineTo(" + xB + "," + yB + ");");
		stringBuilder.append("ctx.strokeStyle=\"" + color + "\";");
		stringBuilder.append("ctx.stroke();\n");
	}
	
	public void drawCanvasLineAsRect(String name, float width, String color, int xA, int yA, int xB, int yB) {
		drawCanvasLineAsRect(name, width, color, 1, xA, yA, xB, yB);
	}
	
	public void drawCanvasLineAsRect(String name, float width, String color, float alpha, int xA, int yA, int xB, int yB) {
		// From (0,0) to (3,4): dx is 3, dy is 4, rotation is atan2(4,3) ≈ 0.927 rad and the length
		// is 5. With width 4 the rectangle is 2 thick, spanning y -1 to 1 in the rotated frame, so
		// the drawn thickness is half of width.
		int dx = xB - xA;
		int dy = yB - yA;
		double rotation = Math.atan2(dy, dx);
		double lineLength = Math.sqrt(dx * dx + dy * dy);
		double lineWidth = width / 2;
		
		stringBuilder.append("ctx.save();\n");
		stringBuilder.append("ctx.beginPath();\n");
		stringBuilder.append("ctx.globalAlpha = " + alpha +";");
		stringBuilder.append("ctx.translate(" + xA + "," + yA + ");");
		stringBuilder.append("ctx.rotate(" + rotation + ");");
		
		// The rectangle starts at the translated origin and runs along the rotated x axis, centred
		// on the segment.
		stringBuilder.append("ctx.rect(0, " + (-(lineWidth / 2)) + ", " + lineLength + ", " + lineWidth + ");");
		
		// The rectangle's points are fixed when rect is called, so these transform calls do not
		// move it; restore then brings back the transform and alpha saved above.
		stringBuilder.append("ctx.translate(" + -xA + "," + -yA + ");");
		stringBuilder.append("ctx.rotate(" + -rotation + ");");
		stringBuilder.append("ctx.fillStyle=\"" + color + "\";");
		stringBuilder.append("ctx.strokeStyle=\"" + color + "\";");
		stringBuilder.append("ctx.fill();\n");
		stringBuilder.append("ctx.stroke();\n");
		stringBuilder.append("ctx.restore();\n");
	}
	
	public void drawVertex(String name, int size, double x, double y, String str, String color) {
		// Draws fully opaque.
		drawVertex(name, size, 1, x, y, str, color);
	}
	
	public void drawVertex(String name, int size, float alpha, double x, double y, String str, String color) {
		stringBuilder.append("ctx.beginPath();\n");
		stringBuilder.append("ctx.globalAlpha = " + alpha +";\n");
	
		stringBuilder.append("ctx.lineWidth = 1;\n");
		stringBuilder.append("ctx.font='16px Tahoma';\n");
		stringBuilder.append("ctx.fillStyle=\"" + color + "\";\n");
		// Renders str as filled 16px text at (x, y); the vertex appears as text, not as a shape.
		stringBuilder.append("ctx.fillText(\"" + str + "\", " + x + ", " + y + ");\n");
	}
	
	public void form_Start(String action, String method) {
		indent(stringBuilder);
		stringBuilder.append("<form action=\"" + action + "\" method=\"" + method + "\">" + "\r\n");
		indentationDepth++;
	}
	
	public void form_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</form>" + "\r\n");
	}

	public void table_Start() {
		// With all defaults the chain ends in <table style="overflow: visible">, because the
		// overloads below pass "visible" when no overflow is given.
		table_Start(null, null, null);
	}
	
	public void submit() {
		stringBuilder.append("<input type=\"submit\" value=\"submit\" />\r\n");
	}
	
	public void table_Start(String name, String tId, String htmlClass) {
		table_Start(name, tId, htmlClass, null, null);
	}
	
	public void table_Start(String name, String tId, String htmlClass, Integer width, Integer height) {
		table_Start(name, tId, htmlClass, width, height, "visible");
	}
	
	/**
	 * Each null attribute is left out, so a null overflow drops the style attribute entirely.
	 */
	public void table_Start(String name, String tId, String htmlClass, String width, String height, String overflow) {
		indent(stringBuilder);
		stringBuilder.append("<table");
		if (name != null) stringBuilder.append(" name=\"" + name + "\"");
		if (tId != null) stringBuilder.append(" id=\"" + tId + "\"");
		if (htmlClass != null) stringBuilder.append(" class=\"" + htmlClass + "\"");
		if (width != null) stringBuilder.append(" width=\"" + width + "\"");
		if (height != null) stringBuilder.append(" height=\"" + height + "\"");
		if (overflow != null) stringBuilder.append(" style=\"overflow: " + overflow + "\"");
		stringBuilder.append(">" + "\r\n");
		indentationDepth++;
	}
	
	public void table_Start(String name, String tId, String htmlClass, Integer width, Integer height, String overflow) {
		// Converts the numeric sizes to text and keeps null as null, so those attributes are
		// omitted.
		table_Start(name, tId, htmlClass, width == null ? null : String.valueOf(width),
				height == null ? null : String.valueOf(height), overflow);
	}
	
	public void table_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</table>" + "\r\n");
	}
	
	public void text(String s) {
		// Appends s as given, with no indentation or line ending.
		stringBuilder.append(s);
	}
	
	public void tr_Start() {
		indent(stringBuilder);
		stringBuilder.append("<tr>" + "\r\n");
		indentationDepth++;
	}
	
	public void tr_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</tr>" + "\r\n");
	}

	public void th(String s) {
		indent(stringBuilder);
		// Writes a complete header cell on one line without changing the depth.
		stringBuilder.append("<th>" + s + "</th>" + "\r\n");
	}
	
	public void th(String s, String attributes) {
		indent(stringBuilder);
		// attributes is inserted as given between the tag name and the closing bracket, for
		// example colspan="2".
		stringBuilder.append("<th " + attributes + ">" + s + "</th>" + "\r\n");
	}
	
	public void td_Start(int colSpan) {
		indent(stringBuilder);
		// A colSpan of 0 or less writes a plain cell without colspan.
		if (colSpan > 0) {
			stringBuilder.append("<td colspan=\"" + colSpan + "\">" + "\r\n");			
		}
		else {
			stringBuilder.append("<td>" + "\r\n");
		}
		indentationDepth++;
	}
	
	public void td_Start(int colSpan, int width, int height) {
		indent(stringBuilder);
		if (colSpan > 0) {
			// width and height are always written; colspan only when colSpan is above 0.
			stringBuilder.append("<td width=\"" + width + "\" height=\"" + height + "\" colspan=\"" + colSpan + "\">" + "\r\n");
		}
		else {
			stringBuilder.append("<td width=\"" + width + "\" height=\"" + height + "\">" + "\r\n");
		}
		indentationDepth++;
	}
	
	public void td_Start(String className) {
		indent(stringBuilder);
		stringBuilder.append("<td class=\"" + className + "\">\r\n");
		indentationDepth++;
	}

	public void td_Start() {
		td_Start(0);
	}
	
	public void td_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</td>" + "\r\n");
	}
	
	public void td(String s) {
		td(s, null, null, null, 0);
	}
	
	public void td(String s, int colSpan) {
		td(s, null, null, null, colSpan);
	}
	
	public void td(String s, String name, String htmlClass, String style, int colSpan) {
		// Writes the whole cell on one line and leaves the depth unchanged, so it needs no td_End.
		// Null attributes and a colSpan of 0 or less are left out, so td("x") yields <td>x</td>.
		indent(stringBuilder);
		stringBuilder.append("<td");
		if (name != null) stringBuilder.append(" name=\"" + name + "\"");
		if (htmlClass != null) stringBuilder.append(" class=\"" + htmlClass + "\"");
		if (style != null) stringBuilder.append(" style=\"" + style + "\"");
		if (colSpan > 0) stringBuilder.append(" colspan=\"" + colSpan + "\"");
		stringBuilder.append(">" + s + "</td>" + "\r\n");
	}
	
	public void textArea(String name) {
		// Written without indentation, like submit and the canvas tags.
		stringBuilder.append("<textarea name=\"" + name + "\"></textarea>" + "\r\n");
	}
	
	public void tHead_Start() {
		// Unlike table and tr, the depth rises before indenting. From depth 1, <thead> is written
		// with 2 tabs and, after tHead_End, </thead> with 1.
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<thead>" + "\r\n");
	}
	
	public void tHead_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</thead>" + "\r\n");
	}
	
	public void tBody_Start() {
		// Same depth order as tHead_Start.
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<tbody>" + "\r\n");
	}
	
	public void tBody_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</tbody>" + "\r\n");
	}
	
	public void tFoot_Start() {
		// Same depth order as tHead_Start.
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<tfoot>" + "\r\n");
	}
	
	public void tFoot_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</tfoot>" + "\r\n");
	}
	
	public void div_Start(String style) {
		// Same depth order as tHead_Start; a null style writes a bare <div>.
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<div");
		if (style != null) stringBuilder.append(" style=\"" + style + "\"");
		stringBuilder.append(">" + "\r\n");
	}
	
	public void div_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</div>" + "\r\n");
	}
	
	/**
	 * This consumes and closes template, so a second call finds the reader closed and returns an
	 * empty string. A placeholder line must match the whole line exactly, with no surrounding
	 * whitespace.
	 */
	public String getString() {
		String s;
		StringBuilder sb = new StringBuilder();
		try {
			// readLine strips the template's own line endings, so every output line ends with
			// \r\n.
			while ((s = template.readLine()) != null) {
				switch (s) {
					case TEMPLATE_TITLE_PLACEHOLDER:
						// The title line is replaced by the locale's SERVER_TITLE.
						sb.append(locale.SERVER_TITLE + "\r\n");
						break;
					case TEMPLATE_BODY_PLACEHOLDER:
						// Drops the last two characters of the body, the \r\n left by most tag
						// methods, before adding one back. A body shorter than two characters
						// makes substring throw StringIndexOutOfBoundsException.
						sb.append(stringBuilder.substring(0, stringBuilder.length() - 2) + "\r\n");
						break;
					default:
						sb.append(s + "\r\n");
				}
			}
			template.close();
		} catch (IOException e) {
			// A read failure is only printed, and the page merged so far is returned.
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	private void indent(StringBuilder sb) {
		// A zero or negative depth writes no tabs.
		for (int i = 0; i < indentationDepth; i++) {
			sb.append("\t");
		}
	}
}
