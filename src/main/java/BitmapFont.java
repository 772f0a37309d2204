/*
 * Loads a bitmap font from a resource stream and draws or measures single characters with it. The
 * loader reads a two-byte little-endian character count, the glyph height and the bits per sample.
 * Then, for each character, it reads the code, the width and a packed bitmap, and joins all
 * bitmaps into one array with an offset table. drawChar and getCharWidth find a character by its
 * position in a string built from the codes. drawChar unpacks the glyph into a shared ARGB buffer
 * in the text or outline colour and passes it to EngineCanvas.drawPixels. Until a load succeeds,
 * every character except space measures and draws as zero width.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

//位图字体
public final class BitmapFont {
    //像素矩阵
    private int[] pixelBuffer;
    //字体高度
    private int fontHeight;
    /**
     * Set to 6 by load. Returned for a space even when no font data is loaded.
     */
    public int spaceWidth;
    /**
     * chars[i], charWidths[i] and glyphOffsets[i] all describe the same glyph i, in file order.
     */
    private char[] chars;
    private byte[] charWidths;
    private String charString;
    /**
     * All glyph bitmaps back to back; glyph i spans glyphOffsets[i] up to glyphOffsets[i + 1].
     */
    private byte[] glyphData;
    private int[] glyphOffsets;
    private int charCount;
    private int bitDepth;
    
    //下面是程序处理过程中的一些参考值
    private int textColor; //字体颜色，默认黑 -16777216
    private int outlineColor;  //描边颜色
    private boolean outlineEnabled; //描边启用
    private int rowShift; //像素序号换算为字节序号的移位数
    /**
     * pixelMask gives a pixel's position inside its byte, sampleShift turns that position into a
     * bit offset, and sampleMask cuts out one sample; load sets all three together from bitDepth.
     */
    private int pixelMask;
    private int sampleMask;
    private int colorMask;
    private int sampleShift;
    /**
     * Set only after every glyph has been read; any early return leaves it false.
     */
    private boolean loaded;
    private boolean readyFlag;
    /**
     * Counts constructed fonts; both constructors increment it.
     */
    private static int instanceCount;

    //构造函数
    public BitmapFont() {
        loaded = false;
        readyFlag = false;
        colorMask = -16777216;
        ++instanceCount;
    }
    //加载字体
    public BitmapFont(String path) {
        loaded = false;
        readyFlag = false;
        colorMask = -16777216;
        ++instanceCount;
        this.load(path);
    }
    //加载字体
    private boolean load(String path) {
        this.textColor = -16777216;
        this.outlineColor = -16777216;
        this.outlineEnabled = true;
        this.bitDepth = 1;
        this.spaceWidth=6;
        //当首字符不是“/”的时候自动添加上去
        if(path.charAt(0) != 47) {
            path = "/" + path;
        }

        InputStream stream = null;
        try {
            //读取指定路径的字体数据文件
            stream = EngineCanvas.openStream(path);
            if(stream == null) {
                StringBuffer message = new StringBuffer("!!!Error!!! Can't load bitmap font data: ");
                message.append(path);
                return false;
            }

            //前2个字节是字符数量（低字节在前）
            this.charCount = stream.read();
            if(this.charCount == -1) {
                return false;
            }

            int read;
            if((read = stream.read()) == -1) {
                return false;
            }
            this.charCount |= read << 8;
            this.chars = new char[this.charCount];
            this.charWidths = new byte[this.charCount];
            this.fontHeight = stream.read();
            if(this.fontHeight == -1) {
                return false;
            }

            // Sized 2 * height * height, so glyphs up to twice the height in width fit; height 12
            // gives 288 ints.
            this.pixelBuffer = new int[this.fontHeight*this.fontHeight << 1];
            //每个像素所占的位数
            this.bitDepth=stream.read();

            // Depth 1 gives shift 3 (8 pixels per byte); depth 2 gives shift 2 (4 pixels per
            // byte).
            this.rowShift = 4 - this.bitDepth;
            if(this.bitDepth == 1) {
                this.pixelMask = 7;
                this.sampleMask = 1;
                this.sampleShift = 0;
            } else {
                this.pixelMask = 3;
                this.sampleMask = 3;
                this.sampleShift = 1;
            }

            //每个字符的位图在glyphData中的起始偏移
            this.glyphOffsets = new int[this.charCount + 1];
            this.glyphOffsets[0] = 0;
            ByteArrayOutputStream glyphStream = new ByteArrayOutputStream();
            byte[] charBytes = new byte[2];
            byte[] readBuffer = new byte[1000];
            char[] charArray = this.chars;
            int shift = this.rowShift;
            int byteCount;
            for(int index = 0; index < this.charCount; ++index) {

                if((read = readFully(stream, charBytes, 2)) == -1) {
                    return false;
                }

                //字符编码，低字节在前
                charArray[index] = (char)((charBytes[0] & 255) | (charBytes[1] & 255) << 8);
                //字符宽度
                if((byteCount = stream.read()) == -1) {
                    return false;
                }
                this.charWidths[index] = (byte)byteCount;
                //该字符位图所占字节数
                byteCount = 1+(this.charWidths[index] * this.fontHeight >> shift);
                read = readFully(stream, readBuffer, byteCount);
                this.glyphOffsets[index+1] = this.glyphOffsets[index] + byteCount;
                glyphStream.write(readBuffer, 0, byteCount);
                if(read == -1) {
                    return false;
                }
            }

            //关闭文件输入流
            stream.close();
            this.glyphData = glyphStream.toByteArray();
            glyphStream.close();
            // Built once so findCharIndex can use String.indexOf.
            this.charString = new String(charArray);
            this.loaded = true;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closes the stream on the early returns and the failures too.
            try {
                if (stream != null) stream.close();
            } catch (Exception e) {
            }
        }
    }

    // A single read may return fewer bytes than asked for; this keeps reading until n bytes are in,
    // and gives -1 when the stream ends first.
    private static int readFully(InputStream stream, byte[] buf, int n) throws java.io.IOException {
        int done = 0;
        while (done < n) {
            int r = stream.read(buf, done, n - done);
            if (r == -1) {
                return -1;
            }
            done += r;
        }
        return done;
    }

    /**
     * 设置字体的颜色
     * @param color 颜色
     */
    public final void setTextColor(int color) {
        // ORing in the top byte makes the stored colour fully opaque, whatever alpha the caller
        // passed.
        this.textColor = color | -16777216;
    }

    /**
     * 设置描边颜色，-1 关闭描边
     * @param color 颜色
     */
    public final void setOutlineColor(int color) {
        if(color == -1) {
            this.outlineEnabled = false;
        } else {
            this.outlineEnabled = true;
            this.outlineColor = color | -16777216;
        }
    }

    /**
     * 绘制字符
     * @param g 画笔
     * @param ch char
     * @param x x坐标
     * @param y y坐标
     * @return 字符宽度
     */
    public final int drawChar(Graphics g, char ch, int x, int y) {
        //空格字符只返回空格宽度
        if(ch == 32) {
            return this.spaceWidth;
        } else if(ch == 124) {
            return 0;
        } else {
            if (!this.loaded) {
                return 0;
            }
            //读不到字体,返回0
            int charIndex;
            if((charIndex = this.findCharIndex(ch)) == -1) {
                return 0;
            } else {
                int charWidth = this.charWidths[charIndex];
                if (g != null) {
                    //超出绘制的范围就不绘制了
                    if (x + charWidth <= g.getClipX() || x > g.getClipX() + g.getClipWidth()) {
                        return charWidth;
                    }
                    if (y + this.fontHeight <= g.getClipY() || y > g.getClipY() + g.getClipHeight()) {
                        return charWidth;
                    }
                }

                int[] buffer = this.pixelBuffer;
                int pixelCount = this.fontHeight * this.charWidths[charIndex];
                if (buffer == null) {
                    buffer = new int[pixelCount];
                }

                int shift = this.rowShift;
                int pixelMask = this.pixelMask;
                int sampleShift = this.sampleShift;
                byte[] data = this.glyphData;
                int[] offsets = this.glyphOffsets;
                int textColor = this.textColor;
                boolean outlineEnabled = this.outlineEnabled;
                int outlineColor = this.outlineColor;
                int colorMask = this.colorMask;

                // Walks the width * height pixels backwards in row-major order. For depth 2, pixel
                // 13 reads byte 13 >> 2 = 3 at bit (13 & 3) << 1 = 2, masked with 3.
                for (int pixel = pixelCount; --pixel >= 0; ) {
                    //取出该像素的采样值
                    int sample = data[offsets[charIndex] + (pixel >> shift)] >> ((pixel & pixelMask) << sampleShift) & this.sampleMask;
                    //采样值1为字体像素，更大的为描边像素，0为透明
                    if (--sample == 0) {
                        buffer[pixel] = textColor | 0xf000000;
                    } else if (outlineEnabled && sample > 0) {
                        buffer[pixel] = outlineColor | 0xf000000;
                    } else {
                        buffer[pixel] = 0;
                    }

                    //如果像素不为空 且 颜色掩码的高位不为不透明
                    if (buffer[pixel] != 0 && (colorMask & ~0xffffff) != -16777216) {
                        buffer[pixel] &= 16777215;
                        buffer[pixel] |= colorMask;
                    }
                }

                // The scan length equals charWidth, so the buffer is read as rows of charWidth
                // pixels.
                EngineCanvas.drawPixels(g, this.pixelBuffer, 0, charWidth, x, y, charWidth, this.fontHeight, true, 0);
                return charWidth;
            }
        }
    }

    /**
     * 获取字高
     * @return int
     */
    public final int getHeight() {
        return this.fontHeight;
    }

    /**
     * 获取字符宽度
     * @param ch 字符
     * @return int
     */
    public final int getCharWidth(char ch) {
        if(ch == 32) {
            return this.spaceWidth;
        } else if(ch == 124) {
            return 0;
        } else {
            if (!this.loaded) {
                return 0;
            }
            int charIndex;
            if((charIndex = this.findCharIndex(ch)) == -1) {
                return 0;
            } else {
                return this.charWidths[charIndex];
            }
        }
    }

    /**
     * 查找字符在字库中的索引
     * @param ch char
     * @return 索引，找不到为-1
     */
    private int findCharIndex(char ch){
        //用字符串的indexOf查找
        return this.charString.indexOf(ch);
    }
}
