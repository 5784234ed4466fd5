/*
 * Base class for pages printed through java.awt.print. print moves the graphics origin to the
 * page's imageable area and then calls the subclass's doPrint, and the static helpers here measure
 * and draw text, lines, rectangles and images in that shifted space. Text may contain inline
 * sub/sup tags, which are measured and drawn at half the font size on the same line as the
 * full-size text around them. printStringFitWidth is the main text entry point: it splits
 * multi-line input, wraps lines that are too wide through wrapLines, stacks the pieces through the
 * String[] overload, and places each single line with printString. Every text helper draws at a
 * baseline y, so the alignment code turns box positions into baselines.
 */
package com.dc.bicenter.frontend.print.model;

import com.dc.bicenter.frontend.print.Alignment;
import com.dc.bicenter.frontend.print.EdgeSetting;
import com.dc.bicenter.frontend.print.LineStyle;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.frontend.web.html.HtmlUtil;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Subclasses implement doPrint. The constructor keeps the Book it is given in the protected field
 * for their use.
 */
public abstract class PrintablePage implements Printable{
    private static final long serialVersionUID = 1L;
    protected Book book;
    /**
     * Zero padding on all four sides. Each public text method uses it in place of a null
     * EdgeSetting<Integer>.
     */
    public static final EdgeSetting<Integer> NoPadding = new EdgeSetting<Integer>(0, 0, 0, 0);
    /**
     * Used in place of a null Alignment by printStringVertical and by the printStringFitWidth
     * overloads. Its horizontal and vertical values are whatever Alignment's no-arg constructor
     * sets.
     */
    public static final Alignment DefaultAlignment = new Alignment();
    /**
     * greps returns this zero-length array when nothing matches, so callers always get an array
     * and never null.
     */
    public static final String[] EMPTYSTRINGARRAY = new String[] {};
    /**
     * Matches one <sub>…</sub> or <sup>…</sup> element with no nested angle brackets. Each letter
     * of the tag name may be either case, and the \1 back-reference requires the closing tag to
     * repeat the opening name exactly, so <Sub>x</Sub> matches but <Sub>x</sub> does not.
     */
    public static final String SUBTAGREGEXP = "<\\s*([Ss][Uu][BbPp])\\s*>[^<>]+</\\1>";

    public PrintablePage(Book book){
        this.book = book;

    }

    @Override
    public int print(Graphics graph, PageFormat pf, int pageIndex)
    throws PrinterException {
        Graphics2D g2d = (Graphics2D) graph;
        // Shifting by the imageable origin lets doPrint draw from (0,0) without adding the printer
        // margins itself. The int it returns is passed straight back to the print system as the
        // page-exists or no-such-page answer.
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        return doPrint(g2d, pf, pageIndex);
    }

    /**
     * 返回pageIndex页的绘制结果，不需要外部添加边界
     * @param g2d
     * @param pf
     * @param pageIndex
     * @return
     * @throws PrinterException
     */
    public abstract int doPrint(Graphics2D g2d, PageFormat pf, int pageIndex) throws PrinterException ;
    
    /**
     * 根据字体和字符串内容计算指定字符串在指定字体下的显示尺寸
     * @param g2d 页面图像
     * @param str 输入字符串
     * @param font 显示字体
     * @return 字符串在指定字体下的尺寸
     */
    public static Dimension getStringDimension(Graphics2D g2d, String str,
            Font font) {        
        // The width adds the full-font width of every plain segment to the half-size width of
        // every tag. For example, "H<sub>2</sub>O" gives width("H") + halfWidth("2") + width("O").
        // The height is always one line of the full font (ascent plus descent), because tags are
        // drawn within that line.
        Pattern regexp = Pattern.compile(SUBTAGREGEXP);
        Matcher m = regexp.matcher(str);
        FontMetrics fm = g2d.getFontMetrics(font);
        if(m.find()) {
            // Text before the first tag, plus the first tag itself. lastx then marks where the
            // next plain segment starts.
            int x = fm.stringWidth(str.substring(0, m.start())) + getSubTagWidth(g2d, m.group(), font);
            int h = fm.getAscent() + fm.getDescent();
            int lastx = m.end();
            while(m.find()) {
                x += getSubTagWidth(g2d, m.group(), font);
                // Each later tag is paired with the plain text between the previous tag's end and
                // this tag's start. Adding the tag before that text does not change the sum.
                x += fm.stringWidth(str.substring(lastx, m.start()));
                lastx = m.end();                
            }
            // Plain text after the last tag. It is empty when the string ends with a tag.
            x += fm.stringWidth(str.substring(lastx));
            return new Dimension(x, h);
        } 
        // Without tags, this is the plain metric size of the whole string.
        return new Dimension(fm.stringWidth(str), fm.getAscent() + fm.getDescent());
    }
    
    /**
     * 计算单个子标签的宽度
     * @param g2d
     * @param tagContent
     * @param font
     * @return
     */
    private static int getSubTagWidth(Graphics2D g2d, String tagContent, Font font) {
        // The tag font keeps the family and style but uses half the size, rounded down by integer
        // division. A 9-point font gives 4-point tag text, and sizes below 2 give size 0.
        Font subFont = new Font(font.getFamily(), font.getStyle(), font.getSize() / 2);
        // 去掉标签
        String str = PrintablePage.stripTags(tagContent);
        FontMetrics subFm = g2d.getFontMetrics(subFont);
        return subFm.stringWidth(str);
    }

    private static String stripTags(String tagContent) {
        // Removes every <…> and </…> tag, leaving only the inner text of a sub/sup element.
        return tagContent.replaceAll("<[/]?[^<>]+>", "");
    }

    private static void drawStringCentered(Graphics2D g2d, String subTagContent, Font font, int x, int y) throws PrinterException {
        FontMetrics fm = g2d.getFontMetrics(font);
        String str = PrintablePage.stripTags(subTagContent);
        // The pattern accepts only sub, so a sup element produces no match here and takes the
        // raised branch below.
        String isSubTag = StringUtil.grep(subTagContent, "<\\s*([Ss][Uu][Bb])\\s*>[^<>]+</\\1>");
        // 上标抬高半个行高，下标保持在基线上
        if(StringUtil.isNullOrBlank(isSubTag)) {
            // Moves the baseline up by half the full font's line height. With ascent 10 and
            // descent 3 the shift is 6 (13/2 rounded down).
            y = y - (fm.getAscent() + fm.getDescent()) / 2;
        }
        // The tag text is drawn at the half-size font that getSubTagWidth measures, so drawing and
        // measuring advance by the same width.
        PrintablePage.drawTextWithFont(g2d, str, x, y, new Font(font.getFamily(), font.getStyle(), font.getSize() / 2));        
    }
    
    /**
     * 根据字体和字符串内容计算指定字符串竖排后在指定字体下的显示尺寸
     * @param g2d 页面图像
     * @param str 输入字符串
     * @param font 显示字体
     * @return 字符串在指定字体下的尺寸
     */
    public static Dimension getStringDimensionByVertical(Graphics2D g2d, String str,
            Font font) {
        FontMetrics fm = g2d.getFontMetrics(font);
        // The width is one sample wide glyph, and the height is one full line per char of the
        // string. Three chars with ascent 10 and descent 3 give a height of 39.
        return new Dimension(fm.stringWidth("国"), (fm.getAscent() + fm.getDescent()) * str.length());
    }
    
    public static void printLine(Graphics2D g2d, int x1, int y1, int x2, int y2) throws PrinterException{
        g2d.drawLine(x1, y1, x2, y2);

    }

    /**
     * 传入宽度，然后设置画笔，设定画线的线宽
     * 
     * @param g2d
     * @param width
     */
    public Stroke setStroke(Graphics2D g2d, int width) {
        // The cast requires the current stroke to be a BasicStroke. Only the width changes; end
        // cap, line join and miter limit are kept. Callers should pass the returned stroke to
        // restoreStroke when done.
        BasicStroke originStroke = (BasicStroke) g2d.getStroke();

        g2d.setStroke(new BasicStroke(width, originStroke.getEndCap(),
                originStroke.getLineJoin(), originStroke.getMiterLimit()));
        return originStroke;
    }

    /**
     * 使用原stroke
     * 
     * @param g2d
     * @param originStroke
     */
    public void restoreStroke(Graphics2D g2d, Stroke originStroke) {

        g2d.setStroke(originStroke);
    }
    
    public static void printRect(Graphics2D g2d, int x, int y, int width, int height) throws PrinterException{
        g2d.drawRect(x, y, width, height);
    }
    
    public static void printRect(Graphics2D g2d, int x, int y, int width, int height, 
            EdgeSetting<LineStyle> edgeSetting) throws PrinterException{
        // Each side is drawn only when its LineStyle width is positive. The line uses the current
        // stroke, not that width, so a caller wanting thicker edges must set the stroke first with
        // setStroke.
        if(edgeSetting.getLeft().getWidth() > 0) {
            printLine( g2d,  x,  y,  x,  y+ height);
        }
        if(edgeSetting.getTop().getWidth() > 0) {
            printLine( g2d,  x,  y,  x+width, y);
        }
        if(edgeSetting.getRight().getWidth() > 0) {
            printLine( g2d,  x+width,  y,  x+width,  y+ height);
        }
        if(edgeSetting.getBottom().getWidth() > 0) {
            printLine( g2d,  x, y+height,  x+width,  y+ height);
        }
    }
    
    public static void setDefaultFont(Graphics2D g2d, Font font) {
        g2d.setFont(font);
    }
    
    /**
     * 计算排版信息并将指定字符串绘制在上下左右边框内，并返回字符串占用的尺寸
     * 
     * @param g2d
     * @param str
     * @param rect
     *            字符串显示在rect这个位置中
     * @param font
     *            给出字体
     * @param alignment
     *            对齐方式
     * @param edgeSetting
     *            空白区域设置，null表示所有位置空白区域为0
     * @param ignoreDraw
     *            是否不进行文字绘制
     * @return 字符串占用的尺寸，高度不小于rect的高度
     * @throws PrinterException 
     */
    public static Dimension printString(Graphics2D g2d, String str,
            Rectangle rect, Font font, Alignment alignment,
            EdgeSetting<Integer> edgeSetting, boolean ignoreDraw) throws PrinterException {
        // Passing null means no padding on any side.
        if (edgeSetting == null) {
            edgeSetting = NoPadding;
        }
        Dimension dimension=getStringDimension(g2d, str, font);
        // width and height become the padded size returned to the caller. dimension keeps the bare
        // text size, which the placement below uses.
        int width=dimension.width;
        int height=dimension.height;
        width += edgeSetting.getLeft() + edgeSetting.getRight();
        height += edgeSetting.getTop() + edgeSetting.getBottom();

        int x = rect.x,y=rect.y;
        
        switch (alignment.getAlignmentH()) {
        case left:
            x += edgeSetting.getLeft();
            break;
        case right:
            // Right-aligned text ends at the right padding. With rect.x=10, width=100, right
            // padding=4 and text width 30, x = 10+100-4-30 = 76.
            x = rect.x + rect.width - edgeSetting.getRight()
                    - dimension.width;
            break;
        case center:
            // Centres within the whole rect width and then shifts by the left padding. With
            // rect.x=10, width=100, left padding=4 and text width 30, x = 10+4+50-15 = 49.
            x = rect.x + edgeSetting.getLeft()
                    + (rect.width) / 2 - dimension.width / 2;
            break;
        default:
            break;
        }

        // 边框内字符垂直对齐方式
        switch (alignment.getAlignmentV()) {
        case top:
            if(!ignoreDraw) {
                // drawString takes a baseline, so top alignment puts the baseline one text height
                // below rect.y plus the top padding, and the glyphs sit just inside the top edge.
                drawMixedText(g2d,str,x, rect.y + dimension.height + edgeSetting.getTop(), font);
            }
            break;
        case bottom:
            if(!ignoreDraw) {
                // The baseline sits on the bottom padding line, so descenders extend below it.
                drawMixedText(g2d,str,x, rect.y + rect.height - edgeSetting.getBottom(), font);
            }
            break;
        case center:
            // The baseline goes half a text height below the middle of the padded area. With
            // rect.y=0, height=40, top and bottom padding 2 and text height 14, y = 0+2+18+7 = 27.
            y = rect.y + edgeSetting.getTop() + (rect.height-edgeSetting.getBottom()-edgeSetting.getTop()) / 2
                    + dimension.height / 2;
            if(!ignoreDraw) {
                drawMixedText(g2d,str,x, y, font);
            }
            break;
        default:
            break;
        }
        
        // ignoreDraw skips only the drawing; the size is still computed, so callers can measure
        // without painting. The returned height is never less than rect.height, while the width is
        // the padded text width even when it exceeds the rect.
        if(height>rect.height){
            return new Dimension(width,height);
        }else{
            return new Dimension(width,rect.height);
        }
        
    }

    /**
     * Draws plain segments at the full font and each tag through drawStringCentered, advancing
     * xoffset by the same widths getStringDimension adds up, so drawn text matches its measured
     * width.
     */
    private static void drawMixedText(Graphics2D g2d, String str, int x, int y, Font font) throws PrinterException {
        Pattern p = Pattern.compile(SUBTAGREGEXP);
        Matcher m = p.matcher(str);
        FontMetrics fm = g2d.getFontMetrics(font);
        if(m.find()) {
            String    mainContentBeforeSub = str.substring(0, m.start());
            int mainContentBeforeSubWidth = fm.stringWidth(mainContentBeforeSub);
            drawTextWithFont(g2d, mainContentBeforeSub, x, y, font);            
            drawStringCentered(g2d, m.group(), font, x+mainContentBeforeSubWidth, y);
            // xoffset is where the plain text after the first tag begins.
            int xoffset = x + mainContentBeforeSubWidth + PrintablePage.getSubTagWidth(g2d, m.group(), font);
            int lastend = m.end();
            while(m.find()) {
                String mainContent = str.substring(lastend, m.start()); //主内容
                mainContentBeforeSubWidth += fm.stringWidth(mainContent);
                drawTextWithFont(g2d, mainContent, xoffset, y, font);
                xoffset += fm.stringWidth(mainContent);
                drawStringCentered(g2d, m.group(), font,  xoffset, y);
                xoffset += PrintablePage.getSubTagWidth(g2d, m.group(), font);
                lastend = m.end();                
            }
            // Text after the last tag. It may be empty, and is drawn like any other segment.
            String mainContent = str.substring(lastend);
            drawTextWithFont(g2d, mainContent, xoffset, y, font);
            
        } else {            
            drawTextWithFont(g2d, str, x, y, font);
        }
        
    }

    /**
     * [功能简述]打印字符串，对于字符串总宽度超过指定区域的，自动换行
     * 
     * @param g2d
     * @param str
     * @param rect
     * @param font
     * @param alignment
     * @param edgeSetting
     * @return 文本占用的高度
     * @throws PrinterException
     */
    public static int printStringFitWidth(Graphics2D g2d, String str, Rectangle rect,
            Font font, Alignment alignment, EdgeSetting<Integer> edgeSetting) throws PrinterException {

        // Draws the text, with automatic wrapping through the seven-argument overload.
        return printStringFitWidth(g2d, str, rect, font, alignment, edgeSetting, false);
    }

    /**
     * 计算字符串在矩形框内按垂直对齐方式排列后的位置，不进行绘制
     * @param g2d
     * @param str
     * @param rect
     * @param font
     * @param alignment
     * @param edgeSetting
     */
    public static void drawStringInRect(Graphics2D g2d, String str, Rectangle rect,
            Font font, Alignment alignment, EdgeSetting<Integer> edgeSetting) {
        // Null padding counts as zero. realRect starts as a copy of rect, and only its y changes
        // for bottom or center alignment.
        if (edgeSetting == null) {
            edgeSetting = NoPadding;
        }
        Dimension dimension = getStringDimension(g2d, str, font);
        Rectangle realRect = new Rectangle(rect);
        if (alignment.getAlignmentV() == Alignment.valignment.bottom) {
            realRect.y = rect.y + edgeSetting.getTop() + rect.height - edgeSetting.getBottom()
                    - dimension.height;
        } else if (alignment.getAlignmentV() == Alignment.valignment.center) {
            realRect.y = rect.y + edgeSetting.getTop() + (rect.height
                    - edgeSetting.getBottom() - edgeSetting.getTop() - dimension.height) / 2;
        }
    }

    public static int printStringVertical(Graphics2D g2d, String str, Rectangle rect,
            Font font, Alignment alignment, EdgeSetting<Integer> edgeSetting, boolean ignoreDraw) throws PrinterException {
        if(edgeSetting==null){
            edgeSetting=NoPadding;
        }
        // Missing padding or alignment falls back to the shared defaults, as in the horizontal
        // methods.
        if(alignment==null){
            alignment=PrintablePage.DefaultAlignment;
        }
        Dimension dimension = getStringDimensionByVertical(g2d, str, font);
        // Every char is advanced by one full line height of the font, the same unit
        // getStringDimensionByVertical uses for the column height.
        int charHeight = PrintablePage.getStringDimension(g2d, "国", font).height; //中文字符高度

        // start is the top-left corner of the whole column inside the padded rect, chosen by the
        // alignment.
        Point start = alignPointBottom(rect, dimension,alignment, edgeSetting);

        if(!ignoreDraw) {
            for (int i = 0; i < str.length(); i++) {
                // Each char is drawn on its own baseline one charHeight below start.y, so the
                // first glyph fills the band from start.y to start.y+charHeight before start moves
                // down.
                drawTextWithFont(g2d, str.substring(i, i+1), start.x, start.y+charHeight, font );
                start.y += charHeight ;
            }
        }
        // The returned height is the full column height. It is not raised to rect.height, unlike
        // the horizontal methods.
        return dimension.height;
    }

    private static void drawTextWithFont(Graphics2D g2d, String str, int x, int y,
            Font font) throws PrinterException {
        Font originFont = g2d.getFont();
        // The font is compared by reference. When the requested font is already set it is used
        // directly; otherwise it is set only for this call and the previous font is put back, so
        // callers' font state is left unchanged.
        if(font==originFont) {
            drawText(g2d, str, x, y);
            return ;
        }
        g2d.setFont(font);
        drawText(g2d, str, x, y);
        g2d.setFont(originFont);
    }

    private static void drawText(Graphics2D g2d, String str, int x, int y) throws PrinterException {
        g2d.drawString(str, x, y );
    }

    private static Point alignPointTop(Rectangle rect,
            Dimension dimension, Alignment alignment,
            EdgeSetting<Integer> edgeSetting) {

        Rectangle realRect = new Rectangle(rect.x + edgeSetting.getLeft(),
                rect.y + edgeSetting.getTop(),
                rect.width - edgeSetting.getLeft() - edgeSetting.getRight(),
                rect.height - edgeSetting.getTop() - edgeSetting.getBottom());
        int x = realRect.x, y = realRect.y;
        switch (alignment.getAlignmentH()) {
        
        case left:
            x += edgeSetting.getLeft();
            break;
        case right:
            x = realRect.x + realRect.width - dimension.width;
            break;
        case center:
            x = realRect.x + realRect.width / 2 - dimension.width / 2;
            break;
        default:
            break;
        }
        switch (alignment.getAlignmentV()) {
        case bottom:
            y = realRect.y ;
            break;
        case center:
            y = realRect.y + realRect.height / 2 - dimension.height / 2;
            break;
        default:
            break;
        }
        return new Point(x, y);
    }
    
    private static Point alignPointBottom(Rectangle rect,
            Dimension dimension, Alignment alignment,
            EdgeSetting<Integer> edgeSetting) {

        // realRect is the rect reduced by the padding on each side. The returned point is the
        // top-left corner where a block of the given dimension starts.
        Rectangle realRect = new Rectangle(rect.x + edgeSetting.getLeft(),
                rect.y + edgeSetting.getTop(),
                rect.width - edgeSetting.getLeft() - edgeSetting.getRight(),
                rect.height - edgeSetting.getTop() - edgeSetting.getBottom());
        int x = realRect.x, y = realRect.y;
        switch (alignment.getAlignmentH()) {
        
        case left:
            x += edgeSetting.getLeft();
            break;
        case right:
            // Right alignment puts the block flush with the inner right edge: inner x plus inner
            // width minus block width.
            x = realRect.x + realRect.width - dimension.width;
            break;
        case center:
            x = realRect.x + realRect.width / 2 - dimension.width / 2;
            break;
        default:
            break;
        }
        switch (alignment.getAlignmentV()) {
        case bottom:
            // Bottom alignment puts the block flush with the inner bottom. With rect.y=0,
            // height=100, top and bottom padding 5 and block height 30, y = 5+90-30 = 65. Center
            // gives 5+45-15 = 35, and top keeps the inner top, 5.
            y = realRect.y  + realRect.height - dimension.height;
            break;
        case center:
            y = realRect.y + realRect.height / 2 - dimension.height / 2;
            break;
        default:
            break;
        }
        return new Point(x, y);
    }
    
    /**
     * 返回值为文本实际占用的高度，宽度不足时自动换行
     * @param g2d
     * @param str
     * @param rect
     * @param font
     * @param alignment
     * @param edgeSetting
     * @param ignoreDraw 是否不进行文字绘制
     * @return 文本占用的高度，用于判断打印字符串是否超框
     * @throws PrinterException 
     */
    public static int printStringFitWidth(Graphics2D g2d, String str, Rectangle rect,
            Font font, Alignment alignment, EdgeSetting<Integer> edgeSetting, boolean ignoreDraw) throws PrinterException {
        return printStringFitWidth(g2d, str, rect, font, alignment, edgeSetting, true, ignoreDraw);
    }
    
    public static int printStringFitWidth(Graphics2D g2d, String[] strs, Rectangle rect,
            Font font, Alignment alignment, EdgeSetting<Integer> edgeSetting, boolean auto,  boolean ignoreDraw) throws PrinterException {
        if (edgeSetting == null) {
            edgeSetting = NoPadding;
        }
        if (alignment == null) {
            alignment = DefaultAlignment;
        }
        // realRect has height 0 for the measuring pass, so each nested call returns its measured
        // height rather than being raised to a box height.
        Rectangle realRect = new Rectangle(rect);
        realRect.height = 0;
        boolean first = true;
        int heights=0;
        for (String s : strs) {
            // First pass: measure every line without drawing and with no padding, to learn the
            // total block height before placing anything.
            heights += printStringFitWidth(g2d, s, realRect, font, alignment,  null, auto, true);
        }
        // Padding is counted once for the whole block, not once per line. Three lines of 14 with
        // top and bottom padding 2 give heights = 46.
        heights += edgeSetting.getBottom() + edgeSetting.getTop();
        if(!ignoreDraw) {
            // The block's top is found from the total unpadded height and the caller's vertical
            // alignment. After that, each line is drawn top-aligned, one below the other.
            Point start = alignPointBottom(rect, new Dimension(rect.width, heights - edgeSetting.getBottom() 
                    - edgeSetting.getTop()), alignment, edgeSetting);
            realRect.y = start.y; 
            Alignment realAlignment = new Alignment();
            realAlignment.setAlignmentH(alignment.getAlignmentH());
            realAlignment.setAlignmentV(Alignment.valignment.top);
            first = true;
            for (String s : strs) {            
                if(first) {
                    first = false;
                    int step = 0;
                    // The first line keeps only the left and right padding, because the vertical
                    // padding is already in the block position.
                    EdgeSetting<Integer> realEdge = new EdgeSetting<Integer>(edgeSetting.getLeft(), 0, edgeSetting.getRight(), 0);
                    if (s.length() == 1 && strs.length > 1) { //多行时单个字符的首行采用右对齐方式
                        Alignment alignment2 = new Alignment();
                        alignment2.setAlignmentH(Alignment.alignment.right);
                        alignment2.setAlignmentV(realAlignment.getAlignmentV());
                        step = printStringFitWidth(g2d, s.trim(), realRect, font, alignment2, realEdge, auto, false);
                    } else {
                        step = printStringFitWidth(g2d, s.trim(), realRect, font, realAlignment, realEdge, auto, false);
                    }
                    // Each step is the height the line just drawn used, which may be several rows
                    // if that line wrapped again, so the next line starts directly below it.
                    realRect.y += step;
                } else {
                    // Lines after the first use no padding at all.
                    int step = printStringFitWidth(g2d, s.trim(), realRect, font, realAlignment, null, auto, false);
                    realRect.y += step;
                }
            }
        }
        // As with printString, the result is never smaller than the rect height. In the example
        // above, a rect height of 40 gives 46, and a rect height of 60 gives 60.
        if(heights>rect.height){
            return heights;
        }else{
            return rect.height;
        }
    }

    public static void drawImage(Graphics2D g2d, byte[] data ,
            int x, int y,int width,int height){
        // Wrapping the Toolkit image in an ImageIcon waits for the bytes to load before drawImage
        // runs. The image is then scaled to the given width and height.
        Image image = new ImageIcon(Toolkit.getDefaultToolkit().createImage(data)).getImage();
        g2d.drawImage(image,  x,  y, width, height, null);
    }
    
    /***
     * 过滤src
     * 
     * @param src
     *            待过滤字符串
     * @param regexp
     *            过滤正则表达式
     * @param ignoreCase
     *            忽略大小写
     * @param multiline
     *            多行
     * @return 返回完全匹配regexp的字符串
     */
    public static String[] greps(String src, String regexp, boolean ignoreCase,
            boolean multiline) {
        Pattern p = null;
        // Flags are added only when requested. Each option maps to its Pattern flag,
        // CASE_INSENSITIVE or MULTILINE.
        if (!ignoreCase && !multiline) {
            p = Pattern.compile(regexp);
        } else {
            int pattmode = 0;
            if (ignoreCase) {
                pattmode = pattmode | Pattern.CASE_INSENSITIVE;
            }
            if (multiline) {
                pattmode = pattmode | Pattern.MULTILINE;
            }
            p = Pattern.compile(regexp, pattmode);
        }
        Matcher m = p.matcher(src);
        ArrayList<String> list = new ArrayList<String>();
        // Every non-overlapping match is collected in order from left to right. For example,
        // "a1b22" with \d+ gives {"1","22"}.
        while (m.find()) {
            list.add(m.group());
        }
        if (list.size() > 0) {
            return list.toArray(new String[list.size()]);
        }
        return PrintablePage.EMPTYSTRINGARRAY;

    }
    
    /**
     * 完全将str在指定字体下分割成每行宽度为width的字符串组
     * 在使用SUB标签的时候，这里校验的时候特别值得注意
     * 
     * @param str
     *            需要标签转义的字符串
     * @param g2d
     * @param font
     * @param width
     * @param leftPadding
     * @param rightPadding
     * @return 指定字体下每行宽度不超过width的字符串组
     */
    private static String[] wrapLines(Graphics2D g2d, String str, Font font,
            int width, int leftPadding, int rightPadding) {
        // Each sub/sup tag is replaced by this single char, so a tag counts as one char while
        // breaking lines. Widths are measured with the placeholder glyph in place of the tag's
        // real half-size width.
        String placeHolder = "曌";
        //子标记
        String[] subTags = greps(str, SUBTAGREGEXP, true, false);
        
        if(subTags.length>0){
            str = str.replaceAll(SUBTAGREGEXP,placeHolder);
        }
        ArrayList<String> list = new ArrayList<String>();
        int begin = 0;
        int deltaWidth = width - leftPadding - rightPadding;
        // When the padding is wider than the box, the first char becomes a line of its own and the
        // remaining text is fitted to the full width without padding.
        if (deltaWidth < 0) {
            deltaWidth = width;
            begin = 1;
            list.add(str.substring(0, begin));
            
        }
        
        int singleWordWidth = getStringDimension(g2d, "衡", font).width;
        // deltaChar estimates how many wide glyphs fit on one line. It is the starting count for
        // each line, and zero means not even one sample glyph fits, so the result is a single
        // empty line.
        int deltaChar =  deltaWidth / singleWordWidth;
        if (deltaChar == 0) {
            return new String[] {""};
        }
        int currentSubIndex = 0;
        while(begin< str.length()) {
            int charCount = deltaChar;
            int end = begin + charCount;
            // The line grows one char at a time while its measured width still fits. The loop
            // stops at the first count that overflows, or when the text runs out.
            while(end <= str.length() && getStringDimension(g2d, str.substring(begin, begin + charCount), font).width <= deltaWidth) {
                charCount += 1;
                end += 1;
            }
            // end-1 is the last count that fitted. For ten chars 12 wide in 50 units, deltaChar is
            // 4 and 5 chars measure 60, so the lines hold 4, 4 and 2 chars. On the last line end
            // can pass the text length, so the length is capped there.
            int length = end - 1 > str.length() ? str.length() : end - 1;
            // A placeholder right after the break is pulled onto this line, so a tag always stays
            // on the same line as the text before it.
            if(subTags.length>0 && length!= str.length() && placeHolder.equals(str.substring(length, length+1))) {
                length += 1;
                end += 1;
            }
            String strtostore = str.substring(begin, length);
            if(subTags.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < strtostore.length(); j++) {
                    // Placeholders are expanded back into their original tag markup, so the
                    // returned lines still carry sub/sup tags for drawing.
                    if(placeHolder.equals(strtostore.subSequence(j, j+1))) {
                        sb.append(subTags[currentSubIndex++]);
                    } else {
                        sb.append(strtostore.subSequence(j, j+1));
                    }
                }
                strtostore = sb.toString();
            }
            
            list.add(strtostore);
            // The next line starts right after the chars just stored. When end has run past the
            // text, begin passes the length and the loop ends.
            begin = end - 1;
        }
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * [功能简述] 打印字符串，宽度不足时按autoWrap决定是否自动换行
     * 
     * @param g2d
     * @param str
     * @param rect
     * @param font
     * @param alignment
     * @param edgeSetting
     * @param autoWrap
     *            宽度不足时是否自动换行
     * @param ignoreDraw
     *            是否不进行文字绘制
     * @return 填充文字之后，返回矩形框最大为下限
     * @throws PrinterException
     */

    public static int printStringFitWidth(Graphics2D g2d, String str,
            Rectangle rect, Font font, Alignment alignment,
            EdgeSetting<Integer> edgeSetting, boolean autoWrap, boolean ignoreDraw) throws PrinterException {

        // When the text splits into more than one line, each line is handled by the String[]
        // overload, which stacks them.
        String[] strs = StringUtil.getLines(str);
        if(strs.length>1){
            return printStringFitWidth(g2d, strs, rect, font, alignment, edgeSetting, autoWrap, ignoreDraw);
        }

        str = HtmlUtil.toStringContent(str);
        if (edgeSetting == null) {
            edgeSetting = NoPadding;
        }
        if (alignment == null) {
            alignment = DefaultAlignment;
        }
        
        // Measure the single line after content conversion. If its padded width fits the rect, it
        // is placed normally without wrapping.
        Dimension dimension = getStringDimension(g2d, str, font);
        int width=dimension.width;
        int height=dimension.height;
        width += edgeSetting.getLeft() + edgeSetting.getRight();
        height += edgeSetting.getTop() + edgeSetting.getBottom();
        if (width <= rect.width) {// 直接填充
            //用正常方式打印
            Dimension dimensionString = printString(g2d, str, rect, font,
                    alignment, edgeSetting, ignoreDraw);
            return dimensionString.height;
        }
        if (autoWrap) { //该模式下，不管宽度不够，均会自动换行显示
            // Wrapped pieces go to the String[] overload with autoWrap false, so each piece is
            // printed as it is and not wrapped again.
            return printStringFitWidth(g2d, wrapLines(g2d, str, font,
                    rect.width, edgeSetting.getLeft(), edgeSetting.getRight()),
                    rect, font, alignment, edgeSetting, false, ignoreDraw);
        }
        boolean forcePrint = false;

        if (forcePrint) {
            if(str.endsWith("#")){
                str=str.substring(0, str.length()-1-2);
            }
            Dimension temp = getStringDimension(g2d, "#", font);
            int deltaWidth = dimension.width + temp.width - rect.width;
            int deltaChar = (int) (str.length() * (1.0 - (float) deltaWidth
                    / dimension.width));
            deltaChar = deltaChar - 1;
            str=str.substring(0, deltaChar) + "#";
            return printStringFitWidth(g2d, str, rect, font, alignment,
                    edgeSetting, autoWrap, ignoreDraw);
        }
        //不换行时直接打印，超出部分不截断
        printString(g2d, str, rect, font, alignment, edgeSetting, ignoreDraw);
        if(height>rect.height){
            return height;
        }else{
            return rect.height;
        }

    }

}
