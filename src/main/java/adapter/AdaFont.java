/*
 * Caches glyph bitmaps in a fixed grid of OpenGL texture cells and draws text as one textured quad
 * per character. Each glyph is drawn at four times the font size on an Android canvas,
 * box-filtered down to a fontSize square of white pixels whose alpha holds the averaged samples,
 * and uploaded into a free cell. A doubly linked list ordered by recent use, plus a map from
 * character to node, forms an LRU cache over cell ids. Ids below 128 hold the preloaded ASCII
 * glyphs and are never evicted. GL objects are created lazily on the first draw and released by
 * clearTexture, after which the next draw rebuilds them.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {

    /**
     * Pixel size of each texture page; fontSize-square cells are laid out row by row across it.
     */
    private int                 sourceW, sourceH;
    private int                 fontSize;
    /**
     * count is cells per page, limit is cells over all block pages, top is how many entries the
     * free stack holds, and block is the number of texture pages.
     */
    private int                 count, limit, top, block;
    /**
     * Stack of unused cell ids; free[top-1] is the next one handed out.
     */
    private int[]               free;
    /**
     * GL buffer names for the shared vertex and texture-coordinate arrays, zero while not built.
     */
    private int                 verBuffer,texBuffer;
    private int[]               textureID;
    /**
     * Advance widths at display size for ASCII codes, measured at four times size and divided by
     * four.
     */
    private float[]             charWidth = new float[128];
    private char[]              charBuffer = new char[1];
    private Node                head,tail;
    private HashMap<CharKey,Node> charMap = new HashMap<CharKey,Node>();
    /**
     * Reusable lookup key, so map lookups and removals allocate nothing; stored keys are separate
     * objects because mutating a key inside the map would break its hash.
     */
    private CharKey             key = new CharKey();
    
    /**
     * Zero-filled pixels used to clear the glyph bitmap; it holds 128*128 ints, so the
     * (fontSize*4)^2 ints cleared per glyph must fit, which limits fontSize to 32.
     */
    private static int[]        resetBuffer = new int[128*128];
    private Bitmap              bitmap;
    private Canvas              canvas;
    private Paint               paint;
    
    /**
     * Scratch array that receives names from the glGen calls; shared by every instance.
     */
    private static int[]        genBuffer = new int[1];
    /**
     * Index data uploaded once as an element buffer and shared by all instances through the static
     * idxBuffer.
     */
    private static ByteBuffer           idxContent = getByteBuffer(4096*2);
    public static int                   idxBuffer = 0;
        
    // sequential short indices 0..4095 shared by all quads
    static{
        for(int i=0;i<4096;i++)
            idxContent.putShort((short)i);
        idxContent.flip();
    }
    
    /**
     * Direct buffer in native byte order, the form the GL calls read from.
     */
    public static ByteBuffer getByteBuffer(int size){
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }
    
    /**
     * Map key holding one character code; equality and hash are the code itself.
     */
    private class CharKey{
        public int ch;
        
        public CharKey(){}

        public CharKey(int ch) {
            super();
            this.ch = ch;
        }
        
        public boolean equals(Object o){
            return ch == ((CharKey)o).ch;
        }

        public int hashCode(){
            return ch;
        }
        
        public CharKey setKey(int ch){
            this.ch = ch;
            return this;
        }
    }
    
    /**
     * LRU list entry pairing a character code with the cell id its glyph occupies.
     */
    private class Node{
        public int  ch,id;
        public Node previous;
        public Node next;

        public Node(int ch, int id) {
            super();
            this.ch = ch;
            this.id = id;
        }
        
        public boolean equals(Object o){
            return ch == ((Node)o).ch;
        }
    }
    
    /**
     * Works out the cell grid and fills the free stack; no GL call happens here. Example: fontSize
     * 16, w and h 256 and block 2 give count 16*16=256 and limit 512. The stack is filled in
     * reverse so ids come out 0, 1, 2 and so on, which is why the first 128 characters loaded get
     * ids 0..127.
     */
    public AdaFont(int fontSize,int w,int h,int block){
        this.fontSize = fontSize;
        sourceW = w;
        sourceH = h;
        this.block = block;
        
        count = (w/fontSize) * (h/fontSize);
        limit = count * block;

        // Rendering at four times size lets getTextureID average 4x4 samples into each output
        // pixel.
        bitmap = Bitmap.createBitmap(fontSize*4, fontSize*4, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setTextSize(fontSize*4);
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        
        for(int i=31;i<127;i++){
            charBuffer[0] = (char)i;
            charWidth[i] = paint.measureText(charBuffer,0,1) / 4;
        }
        // Space gets half the font size instead of its measured width.
        charWidth[32] = fontSize / 2;
        
        
        free = new int[limit];
        for(int i=0;i<limit;i++){
            free[i] = limit - i - 1;
        }
        top = limit;
    }

    /**
     * Creates the texture pages and one vertex and one texture-coordinate buffer holding count
     * full-cell quads followed by 128 narrow quads, one per ASCII code, each as wide as that
     * code's advance. A quad's four corners are stored as two shorts each for vertices and two
     * floats each for texture coordinates, hence the byte sizes. After upload it loads characters
     * 0..127, which on a fresh free stack take ids 0..127.
     */
    private void buildTextureBuffer(AdaEGL11 egl11){
        textureID = new int[block];
        for(int i=0;i<textureID.length;i++)
            textureID[i] = buildTexture(egl11);
    
        int countOfLine = sourceW/fontSize;
        int total = count + 128;
        ByteBuffer verBuffer = getByteBuffer(total*4*2*2);
        ByteBuffer texBuffer = getByteBuffer(total*4*2*4);
        // Quad k for k < count covers cell k; quad count+k covers the same cell k but is cut to
        // charWidth[k], so an ASCII glyph samples only its own width.
        for(int i=0,k;i<total;i++){
            if( i >= count ) k = i - count; else k = i;
            short l = (short)((k % countOfLine) * fontSize);
            short t = (short)((k / countOfLine) * fontSize);
            short w = (short)fontSize;
            short h = (short)fontSize;
            if( i >= count ) w = (short)charWidth[k];
            // Corners go (0,0), (0,h), (w,h), (w,0), matched in the same order by the texture
            // coordinates below.
            verBuffer.putShort((short)0);
            verBuffer.putShort((short)0);
            verBuffer.putShort((short)0);
            verBuffer.putShort(h);
            verBuffer.putShort(w);
            verBuffer.putShort(h);
            verBuffer.putShort(w);
            verBuffer.putShort((short)0);
            
            // Normalised texture coordinates; e.g. cell 17 with fontSize 16 on a 256-wide page has
            // l=16 and t=16, giving 0.0625 for both.
            float _l = (float)l / sourceW;
            float _t = (float)t / sourceH;
            float _r = (float)(l + w) / sourceW;
            float _b = (float)(t + h) / sourceH;
            texBuffer.putFloat(_l);
            texBuffer.putFloat(_t);
            texBuffer.putFloat(_l);
            texBuffer.putFloat(_b);
            texBuffer.putFloat(_r);
            texBuffer.putFloat(_b);
            texBuffer.putFloat(_r);
            texBuffer.putFloat(_t);
        }
        verBuffer.flip();
        texBuffer.flip();
        this.verBuffer = buildBuffer(egl11, egl11.GL_ARRAY_BUFFER, verBuffer);
        this.texBuffer = buildBuffer(egl11, egl11.GL_ARRAY_BUFFER, texBuffer);
        
        // textureID is already set at this point, so these calls do not re-enter this method.
        for(int i=0;i<128;i++)
            getTextureID(egl11, i);
    }
    
    /**
     * The argument is a cell id, not a character. Ids below 128 use the narrow ASCII quad at
     * count+id; others use the full-cell quad id%count on page id/count. The offset passed is
     * eight per quad.
     */
    private void drawChar(AdaEGL11 egl11,int ch){
        if( idxBuffer == 0 )
            idxBuffer = buildBuffer(egl11, egl11.GL_ELEMENT_ARRAY_BUFFER, idxContent);
        
        int base = 0;
        if( ch < 128 ) 
            base = count;
        egl11.drawQuadrangle(textureID[ch/count],verBuffer, texBuffer, idxBuffer,(base + ch%count)*8);
    }
    
    /**
     * Codes 1..127 return the measured advance; every other code advances a full fontSize.
     */
    public float charWidth(int ch){
        if( ch > 0 && ch < 128 )
            return charWidth[ch];
        return fontSize;
    }
    
    /**
     * Deletes buffers and textures and resets the LRU list, map and free stack to their
     * constructed state, so the next getTextureID rebuilds from scratch. idxBuffer is static, so
     * deleting it here affects every instance, each of which rebuilds it on its next drawChar.
     */
    public void clearTexture(AdaEGL11 egl11){
        egl11.glDeleteBuffers(2, new int[]{verBuffer,texBuffer}, 0);
        verBuffer = 0;
        texBuffer = 0;
        if( textureID != null ){
            egl11.glDeleteTextures(textureID.length, textureID, 0);
            textureID = null;
        }
        head = null;
        tail = null;
        for(int i=0;i<limit;i++)
            free[i] = limit-i-1;
        top = limit;
        charMap.clear();
        if( idxBuffer != 0 ){
            egl11.glDeleteBuffers(1,new int[]{idxBuffer},0);
            idxBuffer = 0;
        }
    }
    
    public void destroy(){
        bitmap.recycle();
    }
    
    /**
     * Draws length characters of str from start, each at the current pen position, advancing the
     * pen by charWidth. Pushing and popping the matrix leaves the caller's transform unchanged.
     */
    public void drawText(AdaEGL11 egl11,char[] str,int start,int length,float l,float t,float scale){
        egl11.pushMatrix();
        if( l != 0 || t != 0 )
            egl11.translate(l,t, 0);
        if( scale != 1 ){
            egl11.scale(scale, scale, 1);
        }
        
        boolean translated = false;
        for(int i=start;i<start+length;i++){
            // Control codes and 0x80..0xFF are skipped without advancing the pen.
            if( str[i] < 32 || (str[i] >= 0x80 && str[i] < 0x100) ) continue;
            int id;
            // Characters below 0x100 are drawn shifted 3 units in y relative to those at 0x100 and
            // above. The flag applies the shift once per run and undoes it on switching back; e.g.
            // "aあb" translates +3, then -3, then +3.
            if( str[i] >= 0x100 ){
                if( translated ){
                    egl11.translate(0,-3,0);
                    translated = false;
                }
            }else{
                if( !translated ){
                    egl11.translate(0,3,0);
                    translated = true;
                }
            }
            id = getTextureID(egl11,str[i]);
            drawChar(egl11,id);
            egl11.translate(charWidth(str[i]),0,0);
        }
        egl11.popMatrix();
    }
    
    /**
     * Links the node at the head, the most recently used end, and registers it in the map.
     */
    private void appendNode(Node node){
        if( head != null ){
            node.next = head;
            head.previous = node;
            head = node;
        }else{
            head = node;
            tail = node;
        }
        charMap.put(new CharKey(node.ch), node);
    }
    
    /**
     * Unlinks the tail, the least recently used node, and drops it from the map; the list must be
     * non-empty.
     */
    private Node removeNode(){
        Node node = tail;
        if( tail != head ){
            tail = tail.previous;
            tail.next = null;
        }else{ 
            head = null;
            tail = null;
        }
        charMap.remove(key.setKey(node.ch));
        return node;
    }

    /**
     * Returns the cell id holding the glyph for ch, loading it on a miss. On a miss with a full
     * cache, tail nodes are popped until one with id 128 or more turns up; pinned ASCII nodes
     * popped along the way are relinked at the head. The freed id goes back on the stack and is
     * popped again at once for the new node.
     */
    private int getTextureID(AdaEGL11 egl11,int ch){
        if( textureID == null )
            buildTextureBuffer(egl11);
        Node n = getNode(ch);
        if( n == null ){
            while(charMap.size() >= limit){
                n = removeNode();
                if( n.id >= 128 ) {
                    free[top++] = n.id;
                    break;
                }
                appendNode(n);
            }
            
            n = new Node(ch,free[--top]);
            appendNode(n);
            
            //渲染一个字符
            bitmap.setPixels(resetBuffer,0,fontSize*4,0,0,fontSize*4,fontSize*4);
            charBuffer[0] = (char)ch;
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The baseline sits at -top-descent in 4x pixels, raised 2 for ASCII and lowered 2 for
            // other codes.
            if( ch > 0 && ch < 128 )
                canvas.drawText(charBuffer,0,1,0,-fontMetrics.top-fontMetrics.descent-2,paint);
            else
                canvas.drawText(charBuffer,0,1,0,-fontMetrics.top-fontMetrics.descent+2,paint);
            
            
            // Output is a fontSize square of RGBA bytes.
            ByteBuffer buffer = ByteBuffer.allocate(fontSize*fontSize*4);
            int[] temp = new int[fontSize*4*4];
            // Each output row reads four bitmap rows into temp. Each output pixel sums the low
            // (blue) byte of a 4x4 block, 16 samples, and stores c/16 as alpha over white; e.g. 8
            // samples at 0xFF and 8 at 0 give c=2040 and alpha 127.
            for(int i=0,j,k;i<fontSize;i++){
                bitmap.getPixels(temp, 0, fontSize*4, 0, i*4, fontSize*4, 4);
                for(j=0;j<fontSize;j++){
                    k = j * 4;
                    int c = 0;
                    c += (temp[k+0] & 0xFF); c += (temp[k+1] & 0xFF); c += (temp[k+2] & 0xFF); 
                    c += (temp[k+3] & 0xFF);
                    k += fontSize*4;
                    c += (temp[k+0] & 0xFF); c += (temp[k+1] & 0xFF); c += (temp[k+2] & 0xFF);
                    c += (temp[k+3] & 0xFF);
                    k += fontSize*4;
                    c += (temp[k+0] & 0xFF); c += (temp[k+1] & 0xFF); c += (temp[k+2] & 0xFF);
                    c += (temp[k+3] & 0xFF);
                    k += fontSize*4;
                    c += (temp[k+0] & 0xFF); c += (temp[k+1] & 0xFF); c += (temp[k+2] & 0xFF);
                    c += (temp[k+3] & 0xFF);
                    buffer.put((byte)0xFF);
                    buffer.put((byte)0xFF);
                    buffer.put((byte)0xFF);
                    buffer.put((byte)((c/16) & 0xFF));
                }
            }
            buffer.flip();
            
            // Cell placement: with sourceW 256 and fontSize 16, w is 16; id 300 with count 256
            // lands on page 1 with s=44, column 12 and row 2, so the glyph is written at x 192, y
            // 32.
            int w = (sourceW/fontSize);
            int t = n.id / count;
            int s = n.id % count;
            egl11.glBindTexture(egl11.GL_TEXTURE_2D, textureID[t]);
            int l = s % w;
            egl11.glTexSubImage2D(egl11.GL_TEXTURE_2D, 0, l*fontSize, (s/w)*fontSize, fontSize, fontSize, egl11.GL_RGBA, egl11.GL_UNSIGNED_BYTE, buffer);
           
            return n.id;
        }else{
            return n.id;
        }
    }
    
    /**
     * Looks up ch and, on a hit, moves its node to the head to mark it most recently used; a node
     * already at the head is left in place.
     */
    private Node getNode(int ch){
        Node node = charMap.get(key.setKey(ch));
        if( node == null || node == head )
            return node;
        //交换
        if( node != tail ){
            // A middle node has both neighbours to relink; a tail node only needs the tail pointer
            // moved back.
            node.previous.next = node.next;
            node.next.previous = node.previous;
        }else{
            tail = tail.previous;
            tail.next = null;
        }
        node.previous = null;
        node.next = head;
        head.previous = node;
        head = node;
        return node;
    }
    
    /**
     * Allocates one empty sourceW by sourceH RGBA page with linear filtering and clamped edges;
     * the zero-filled buffer makes it start transparent.
     */
    private int buildTexture(AdaEGL11 egl11){
        egl11.glGenTextures(1, genBuffer, 0);
        egl11.glBindTexture(egl11.GL_TEXTURE_2D, genBuffer[0]);
        egl11.glTexParameterf(egl11.GL_TEXTURE_2D, egl11.GL_TEXTURE_WRAP_S, egl11.GL_CLAMP_TO_EDGE);
        egl11.glTexParameterf(egl11.GL_TEXTURE_2D, egl11.GL_TEXTURE_WRAP_T, egl11.GL_CLAMP_TO_EDGE);
        egl11.glTexParameterf(egl11.GL_TEXTURE_2D, egl11.GL_TEXTURE_MIN_FILTER, egl11.GL_LINEAR);
        egl11.glTexParameterf(egl11.GL_TEXTURE_2D, egl11.GL_TEXTURE_MAG_FILTER, egl11.GL_LINEAR);       
        ByteBuffer buffer = AdaFont.getByteBuffer(sourceW*sourceH*4);
        egl11.glTexImage2D(egl11.GL_TEXTURE_2D, 0, egl11.GL_RGBA, sourceW, sourceH, 0, egl11.GL_RGBA, egl11.GL_UNSIGNED_BYTE, buffer);
        return genBuffer[0];
    }
    
    /**
     * Uploads the buffer up to its limit as a static GL buffer for the given target and returns
     * its name.
     */
    private int buildBuffer(AdaEGL11 egl11,int type,ByteBuffer buffer){
        egl11.glGenBuffers(1, genBuffer,0);
        egl11.glBindBuffer(type, genBuffer[0]);
        egl11.glBufferData(type, buffer.limit(), buffer,egl11.GL_STATIC_DRAW);
        return genBuffer[0];
    }
}
