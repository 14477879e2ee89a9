package drawable;

import common.ScriptObj;
import common.Toolkit;

import adapter.GlRenderer;
import core.NumVector;
import core.ObjVector;
import engine.BitmapFont;
import engine.GsImage;
import engine.RenderState;
import engine.ShaderManager;

public final class TextArea {

    // Shared argument list handed to the link scripts.
    public static ScriptObj pool = new ScriptObj(new ObjVector());
    // Pen position and run width recorded before each character of the run being laid out.
    public static float[] v1;
    public static float[] v2;
    public String name;
    public String key;
    public ScriptObj data;
    public int rowHeight;
    public int anchor;
    public int align;
    public int width;
    public String fontName;
    public int fontSize;
    public int extent;
    public ObjVector rows = new ObjVector();
    public ObjVector texts = new ObjVector();
    public ObjVector[] buckets;

    static {
        for (int i = 0; i < 5; i++) {
            pool.getAry().append(new ScriptObj());
        }
        v1 = new float[512];
        v2 = new float[512];
    }

    public final ScriptObj getElement(ScriptObj obj, int i) {
        return (ScriptObj) obj.getAry().get(i);
    }

    public void setup(ScriptObj obj, String name, String key) {
        this.data = new ScriptObj(obj);
        this.name = name;
        this.key = key;
    }

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();
        int size = Math.min(10, this.texts.size());
        for (int index = 0; index < size; ++index) {
            text.append(this.texts.get(index));
        }
        if (size < this.texts.size()) {
            text.append("...");
        }
        return "TextArea " + text.toString();
    }

    public static ScriptObj getPool() {
        return pool;
    }

    public int getTotalHeight() {
        return this.getRowCount() * this.rowHeight;
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public int getExtent() {
        return this.extent;
    }

    public TextArea(String text, ScriptObj data, int rowHeight, int anchor, int width, int style) {
        this(text, null, data, rowHeight, anchor, width, style, 0, 0);
    }

    public TextArea(String text, String font, ScriptObj data, int rowHeight, int anchor, int width, int style, int align, int padding) {
        int n;
        int elementType = data.type();
        this.fontName = font;
        int[] nums = 5 == elementType ? new int[data.getAry().size()] : new int[]{
                0,
                2 == elementType ? data.getNum() : 0
        };
        if (5 == elementType) {
            n = 0;
            while (n < data.getAry().size()) {
                nums[n] = this.getElement(data, n).getNum();
                ++n;
            }
        }
        this.rowHeight = rowHeight;
        this.anchor = anchor;
        this.width = width;
        this.align = align;
        this.extent = nums[nums.length - 1];
        if (this.extent == 0) {
            nums[1] = 32767;
            this.rowHeight = width;
        }
        int frames = 0;
        if (font != null) {
            frames = GsImage.load(font).getFrameCount();
        }
        int evenPadding = padding / 2 * 2;
        NumVector types = new NumVector(text.length());
        NumVector codes = new NumVector(types.size());
        NumVector spans = new NumVector();
        spans.append(0);
        ObjVector masks = new ObjVector();
        int runColor = style;
        int runSize = padding - evenPadding;
        int size = runSize;
        int alignMode = 0;
        int runLink = 0;
        int link = 0;
        int range = 0;
        int runImage = 0;
        int runRange = 0;
        int maxLink = 0;
        int color = runColor;
        int j = 0;
        while (j < text.length()) {
            char field = text.charAt(j);
            int image;
            boolean emit;
            if (field == '$') {
                // Inline markup: $A alignment, $C colour, $I image, $N new line, $E link,
                // $F font, $S size, $T text range, $$ a literal '$'.
                int next = j + 1;
                field = text.charAt(next);
                image = 0;
                emit = false;
                switch (field) {
                    case '$': {
                        j = next;
                        emit = true;
                        break;
                    }
                    case 'A':
                    case 'a': {
                        if (alignMode == 0) {
                            alignMode = Toolkit.stringToInt(text, j + 2, j + 4);
                        }
                        j += 3;
                        break;
                    }
                    case 'C':
                    case 'c': {
                        color = Toolkit.stringToInt(text, j + 2, j + 4);
                        if (color < 0) {
                            // a negative colour restores the saved one
                            color = style;
                        } else if (color != runColor) {
                            style = runColor;
                        }
                        j += 3;
                        break;
                    }
                    case 'I':
                    case 'i': {
                        field = (char) (Toolkit.stringToInt(text, j + 2, j + 4) + 1);
                        if (field > '\u0000' && field <= frames) {
                            emit = true;
                            image = 1;
                        }
                        j += 3;
                        break;
                    }
                    case 'N':
                    case 'n': {
                        this.closeRun(types, spans);
                        if (spans.get(spans.size() - 1) == -1) {
                            spans.append(0);
                            spans.append(0);
                        }
                        spans.append(-1);
                        j = next;
                        alignMode = 0;
                        break;
                    }
                    case 'E':
                    case 'e': {
                        link = Toolkit.stringToInt(text, j + 2, j + 4) + 1;
                        j += 3;
                        if (link == runLink) {
                            link = 0;
                        }
                        break;
                    }
                    case 'F':
                    case 'f': {
                        this.fontSize = Toolkit.stringToInt(text, j + 2, j + 4);
                        j += 3;
                        break;
                    }
                    case 'S':
                    case 's': {
                        size = Toolkit.stringToInt(text, j + 2, j + 4);
                        j += 3;
                        break;
                    }
                    case 'T':
                    case 't': {
                        range = Toolkit.stringToInt(text, j + 2, j + 4) + 1;
                        j += 3;
                        alignMode = 0;
                        break;
                    }
                    default: {
                        j = next;
                    }
                }
            } else {
                image = 0;
                emit = true;
            }
            if (emit) {
                if (link > maxLink) {
                    maxLink = link;
                }
                // size << 16 | image << 15 | range << 11 | align << 9 | link << 6 | colour
                int bits = (evenPadding + size) << 16 | image << 15 | range << 11 | alignMode << 9 | link << 6 | color;
                if (runImage != image || runRange != range || runColor != color || runLink != link || runSize != size) {
                    this.closeRun(types, spans);
                    runColor = color;
                    runRange = range;
                    runLink = link;
                    runSize = size;
                    runImage = image > 0 ? -1 : 0;
                }
                types.append(bits);
                codes.append(field);
            }
            ++j;
        }
        this.closeRun(types, spans);
        int[] cursor = new int[2];
        int index2 = 0;
        int lineStyle = 0;
        int lineRows = 0;
        int row = 0;
        int widest = 0;
        int i = 0;
        while (i < spans.size() - 1) {
            if (spans.get(i + 1) != -1) {
                if (spans.get(i) < 0) {
                    ++index2;
                    lineRows = 0;
                } else {
                    int runStart = i;
                    while (spans.get(runStart) < 0) {
                        ++runStart;
                    }
                    runStart = spans.get(runStart);
                    int runEnd = i + 1;
                    while (spans.get(runEnd) < 0) {
                        ++runEnd;
                    }
                    runEnd = spans.get(runEnd);
                    int runStyle = this.getIndexBits(types.get(spans.get(i)));
                    int runLeft;
                    int runRight;
                    if (runStyle > 0) {
                        runLeft = nums[runStyle - 1];
                        runRight = nums[runStyle];
                    } else {
                        runLeft = nums[0];
                        runRight = nums[nums.length - 1];
                    }
                    if (lineStyle != runStyle) {
                        if (lineStyle < runStyle && lineStyle != 0) {
                            index2 = row;
                        } else {
                            index2 = this.rows.size();
                        }
                        lineStyle = runStyle;
                        row = index2;
                        lineRows = 0;
                    }
                    cursor[0] = index2;
                    cursor[1] = lineRows;
                    this.layoutRun(types, codes, masks, cursor, runStart, runEnd, runLeft, runRight);
                    lineRows = cursor[1];
                    if (lineRows > widest) {
                        widest = lineRows;
                    }
                    index2 = cursor[0];
                }
            }
            i += 1;
        }
        if (this.extent == 0) {
            this.extent = widest;
        }
        int r = 0;
        while (r < this.rows.size()) {
            NumVector m = (NumVector) masks.get(r);
            if (m.size() != 0) {
                int end = 2;
                int start = 0;
                while (end < m.size() - 1) {
                    if (m.get(end + 1) == m.get(start + 1)) {
                        end += 2;
                        continue;
                    }
                    this.justifyRun(m, r, start, end);
                    start = end;
                }
                if (start != end) {
                    this.justifyRun(m, r, start, end);
                }
            }
            ++r;
        }
        if (maxLink > 0) {
            this.allocateBuckets(maxLink);
        }
    }

    public final void closeRun(NumVector cols, NumVector spans) {
        if (cols.size() == 0) {
            return;
        }
        boolean compound = spans.size() > 1 && spans.get(spans.size() - 2) != cols.size();
        if (compound && spans.get(spans.size() - 1) == -1) {
            spans.append(spans.get(spans.size() - 2));
        }
        spans.append(cols.size());
    }

    public final void layoutRun(NumVector cols, NumVector text, ObjVector masks, int[] cursor, int start, int end, int scan, int flag) {
        while (cursor[0] >= this.rows.size()) {
            this.rows.append(new NumVector());
            masks.append(new NumVector());
        }
        NumVector row = (NumVector) this.rows.get(cursor[0]);
        NumVector boxes = (NumVector) masks.get(cursor[0]);
        int type = this.getFlag(cols.get(start));
        if (end - start == 1 && type > 0) {
            GsImage img = GsImage.load(this.fontName);
            int frame = text.get(start) - 1;
            int frameWidth = (int) img.getFrameRight(frame);
            int frameHeight = (int) img.getFrameBottom(frame);
            int x = cursor[1];
            if (scan + x + frameWidth > flag && x > 0) {
                cursor[0] = cursor[0] + 1;
                cursor[1] = 0;
                this.layoutRun(cols, text, masks, cursor, start, end, scan, flag);
                return;
            }
            boxes.append(this.getStyle(cols.get(start)));
            boxes.append(scan << 16 | flag);
            row.append(cursor[1] + scan);
            cursor[1] = cursor[1] + frameWidth;
            row.append((this.width - frameHeight) / 2);
            row.append(-text.get(start));
            row.append(frameWidth);
            return;
        }
        int style = this.getColor(cols.get(start)) << 16 | this.getLength(cols.get(start));
        BitmapFont font = BitmapFont.getFont(this.fontSize);
        float scale = (float) this.width / font.getCanvasSize();
        float cw = cursor[1];
        StringBuffer run = new StringBuffer();
        int i = start;
        int count = 0;
        float rw = 0.0f;
        for (; i < end; i++) {
            int ch = text.get(i);
            // a leading space at the start of a row is dropped
            if (ch == ' ' && i == start && cw == 0.0f) continue;
            float dx = font.measureGlyph(ch) * scale;
            float left = scan;
            float right = flag;
            // punctuation may hang past the right edge
            if (left + cw + dx > right && ch != '\u3001' && ch != '\uff1b' && ch != '\uff0c' && ch != '\u3002' && ch != ';' && ch != ',' && ch != '.') {
                int cut = this.findBreak(run);
                if (cut == 0 && left + rw + dx >= right) {
                    cut = -1;
                }
                if (cut > -1) {
                    run.delete(cut, run.length());
                    if (cut < count) {
                        cw = v1[cut];
                        rw = v2[cut];
                    }
                    i = start + cut;
                }
                break;
            }
            v1[count] = cw;
            v2[count] = rw;
            count++;
            run.append((char) ch);
            cw += dx;
            rw += dx;
        }
        boxes.append(this.getStyle(cols.get(start)));
        boxes.append(scan << 16 | flag);
        row.append(scan + cursor[1]);
        row.append(style);
        row.append(this.texts.size());
        int container = this.getLevel(cols.get(start));
        if (container > 0) {
            row.append((int) rw | container << 16);
        } else {
            row.append(0);
        }
        if (run.length() > 0) {
            if (container <= 0) {
                run.insert(0, '\u0000');
            } else {
                run.insert(0, '#');
            }
        }
        this.texts.append(run.toString());
        if (i < end) {
            cursor[0] = cursor[0] + 1;
            cursor[1] = 0;
            this.layoutRun(cols, text, masks, cursor, i, end, scan, flag);
            return;
        }
        cursor[1] = (int) cw;
    }

    public final int findBreak(StringBuffer run) {
        if (run.length() > 0 && run.charAt(run.length() - 1) > '\u0180') {
            return -1;
        }
        int j = run.length() - 1;
        while (j >= 0) {
            char ch = run.charAt(j);
            if (ch == ' ' || ch == ';' || ch == ',' || ch > '\u0180') {
                return j + 1;
            }
            --j;
        }
        return 0;
    }

    public final void justifyRun(NumVector text, int row, int start, int end) {
        int m = text.get(start + 1);
        int code = text.get(start);
        if (code == 0) {
            return;
        }
        int styleRight = m & 65535;
        if (styleRight == 32767) {
            return;
        }
        int styleLeft = m >> 16;
        int left = end / 2 * 4;
        int right = left - 4;
        int first = start / 2 * 4;
        NumVector cols = (NumVector) this.rows.get(row);
        int col1 = cols.get(first);
        int col2 = cols.get(right);
        int typ = cols.get(left - 2);
        int off = 0;
        int space = col2 - col1 + (typ >= 0 ? Math.round(BitmapFont.getFont(this.fontSize).measureText((String) this.texts.get(typ), 0, this.width)) : cols.get(left - 1));
        int container = styleRight - styleLeft;
        if (code == 1) {
            off = (container - space) / 2;
        } else if (code == 2) {
            off = container - space;
        }
        int i = first;
        while (i <= right) {
            cols.set(i, cols.get(i) + off);
            i += 4;
        }
    }

    public final int getIndexBits(int code) {
        return code >> 11 & 15;
    }

    public final int getFlag(int code) {
        return code >> 15 & 1;
    }

    public final int getLength(int code) {
        return code & 63;
    }

    public final int getColor(int code) {
        return code >> 16 & 3;
    }

    public final int getLevel(int code) {
        return code >> 6 & 7;
    }

    public final int getStyle(int code) {
        return code >> 9 & 3;
    }

    public final void allocateBuckets(int count) {
        this.buckets = new ObjVector[count];
        int r = 0;
        while (r < this.rows.size()) {
            NumVector cols = (NumVector) this.rows.get(r);
            int c = 0;
            while (c < cols.size()) {
                int idx = cols.get(c + 2);
                int level = cols.get(c + 3);
                if (idx >= 0 && level > 0) {
                    int depth = (level >> 16) - 1;
                    int text = level & 65535;
                    ObjVector vec = this.buckets[depth];
                    if (vec == null) {
                        vec = new ObjVector();
                        this.buckets[depth] = vec;
                    }
                    TextItem item = new TextItem();
                    item.index = depth;
                    item.row = r;
                    item.x = cols.get(c);
                    item.col = text;
                    item.icon = new Button2(text += 24, this.rowHeight + 8, 0);
                    vec.append(item);
                }
                c += 4;
            }
            ++r;
        }
    }

    public void draw(int from, int to, float x, float y) {
        if (!RenderState.isEnabled()) {
            return;
        }
        boolean flag = RenderState.isBillboardOrActive();
        int end = this.rows.size();
        int bottom = from + to;
        if (bottom > end) {
            bottom = end;
        }
        if (to >= 0) {
            end = bottom;
        }
        x += GsImage.alignOffsetX(this.anchor, this.extent);
        if (flag) {
            y += GsImage.alignOffsetY(this.anchor, this.rowHeight * (end - from));
        } else {
            y -= GsImage.alignOffsetY(this.anchor, this.rowHeight * (end - from));
        }
        boolean push = x != 0.0f || y != 0.0f;
        if (push || !flag) {
            RenderState.endFrameBatch();
            if (push) {
                RenderState.translateView(x, y, 0.0f);
            }
            if (!flag) {
                RenderState.scaleView(1.0f, -1.0f, 1.0f);
            }
        }
        RenderState.adjustUsage(true);
        GsImage glyphs = null;
        if (this.fontName != null) {
            glyphs = GsImage.load(this.fontName);
        }
        if (glyphs != null && !glyphs.isLoaded()) {
            RenderState.drawModel(this, glyphs, from, end);
        }
        if (this.buckets != null) {
            int k = 0;
            while (k < this.buckets.length) {
                ObjVector bucket = this.buckets[k];
                if (bucket != null) {
                    int j = 0;
                    while (j < bucket.size()) {
                        TextItem icon = (TextItem) bucket.get(j);
                        icon.draw(from, end);
                        ++j;
                    }
                }
                ++k;
            }
        }
        RenderState.drawMesh(this, from, end);
        RenderState.adjustUsage(false);
        if (push || !flag) {
            RenderState.endCurrentPass();
        }
    }

    public void drawIcons(GlRenderer dc, GsImage glyphs, int from, int to) {
        ShaderManager.setUseSoftware(false);
        dc.pushMatrix();
        int r = from;
        while (r < to) {
            NumVector row = (NumVector) this.rows.get(r);
            int x = 0;
            while (x < row.size()) {
                int idx = row.get(x + 2);
                if (idx < 0) {
                    dc.pushMatrix();
                    dc.translateViewModel(row.get(x), row.get(x + 1), 0.0f);
                    glyphs.drawFrame(dc, -idx - 1, 0.0f);
                    dc.popMatrix();
                    ShaderManager.setUseSoftware(true);
                }
                x += 4;
            }
            dc.translateViewModel(0.0f, (float) this.rowHeight, 0.0f);
            r = r + 1;
        }
        dc.popMatrix();
        ShaderManager.setUseSoftware(false);
    }

    public void drawText(GlRenderer dc, int from, int to) {
        BitmapFont font = BitmapFont.getFont(this.fontSize);
        float scale = (float) this.width / font.getCanvasSize();
        ShaderManager.setUseSoftware(false);
        dc.pushMatrix();
        int oldLenght = -1;
        int lastTextAdv = -1;
        int r = from;
        while (r < to) {
            NumVector row = (NumVector) this.rows.get(r);
            int x = 0;
            while (x < row.size()) {
                int idx = row.get(x + 2);
                if (idx >= 0) {
                    String text = (String) this.texts.get(idx);
                    if (text.length() >= 1) {
                        int value = row.get(x + 1);
                        int length = value >> 16 & 65535;
                        idx = value & 65535;
                        if (oldLenght != length || lastTextAdv != idx) {
                            ShaderManager.setUseSoftware(false);
                            lastTextAdv = idx;
                            oldLenght = length;
                        }
                        dc.pushMatrix();
                        dc.translateViewModel((float) row.get(x), 0.0f, 0.0f);
                        dc.scaleViewModel(scale, scale, 1.0f);
                        font.drawText(dc, text, 0, idx, this.align, false, length, 0);
                        dc.popMatrix();
                        ShaderManager.setUseSoftware(true);
                    }
                }
                x += 4;
            }
            dc.translateViewModel(0.0f, (float) this.rowHeight, 0.0f);
            r = r + 1;
        }
        dc.popMatrix();
        ShaderManager.setUseSoftware(false);
    }

    public final class TextItem {

        public Button2 icon;
        public int index;
        public int row;
        public int x;
        public int col;

        public TextItem() {
        }

        public void draw(int from, int to) {
            if (this.row >= from && this.row < to && TextArea.this.name != null) {
                int state = this.icon.updateState(RenderState.getVm().canRun());
                int y = this.row * TextArea.this.rowHeight - (TextArea.this.rowHeight - TextArea.this.width) / 2;
                this.icon.draw(this.x - 12, y - 4, true);
                if (state == 3) {
                    ScriptObj pool = TextArea.getPool();
                    TextArea.this.getElement(pool, 0).setNum(this.index);
                    TextArea.this.getElement(pool, 1).set(TextArea.this.data);
                    RenderState.callScript(TextArea.this.name, pool);
                } else if (state == 2) {
                    Button2.releaseActive();
                }
                if (TextArea.this.key == null) {
                    return;
                }
                ScriptObj pool = TextArea.getPool();
                TextArea.this.getElement(pool, 0).setNum(this.index);
                TextArea.this.getElement(pool, 1).set(TextArea.this.data);
                TextArea.this.getElement(pool, 2).setNum(this.x);
                TextArea.this.getElement(pool, 3).setNum(y);
                TextArea.this.getElement(pool, 4).setNum(this.col);
                RenderState.callScript(TextArea.this.key, pool);
            }
        }
    }

}
