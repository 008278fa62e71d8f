package com.syrovia.data;

import android.text.TextUtils;
import android.util.Xml;

import com.syrovia.common.ObjectList;
import com.syrovia.common.XmlEscaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML 标签对象，标签属性、文本内容和子标签都以 DzTagObject 表示。
 * <p>
 * XML数据转换成Java数据示例如下：
 * <p>
 *
 * 
 * <pre>
 * <font color="#d4d4d4">&lt;</font><font
 * color="#569cd6">TAG0</font><font color="#d4d4d4">&gt;</font>
 *     <font color="#569cd6">TAG1</font> <font color="#92d050">Attr1</font><font color="#d4d4d4">=</font><font
 * color="#ce9178">"..."</font> <font color="#92d050">Attr2</font><font
 * color="#d4d4d4">=</font><font color="#ce9178">"..."</font> <font
 * color="#d4d4d4">/&gt;</font>
 *     <font color="#569cd6">TAG1</font> <font color="#d4d4d4">&gt;</font><font
 * color="#ce9178">some text</font><font color="#d4d4d4">&lt;/</font><font
 * color="#569cd6">TAG1</font><font color="#d4d4d4">&gt;</font>
 *     <font color="#569cd6">TAG1</font> <font color="#d4d4d4">&gt;</font>
 * 	<font color="#569cd6">TAG11</font> <font color="#92d050">Attr1</font><font
 * color="#d4d4d4">=</font><font color="#ce9178">"..."</font> <font
 * color="#92d050">Attr2</font><font color="#d4d4d4">=</font><font
 * color="#ce9178">"..."</font> <font color="#d4d4d4">/&gt;</font>
 * 	<font color="#569cd6">TAG11</font> <font color="#d4d4d4">&gt;</font><font
 * color="#ce9178">some text</font><font color="#d4d4d4">&lt;/</font><font
 * color="#569cd6">TAG11</font><font color="#d4d4d4">&gt;</font>
 *     <font color="#d4d4d4">&lt;/</font><font color="#569cd6">TAG1</font><font
 * color="#d4d4d4">&gt;</font>
 * <font color="#d4d4d4">&lt;/</font><font color="#569cd6">TAG0</font><font
 * color="#d4d4d4">&gt;</font>
 *
 * 	<---------------------------------------->
 *
 * DzTagObject ( TagName = &quot;<font color="#569cd6">TAG0</font>&quot; )
 *     Children = DzTagObjects
 * 	DzTagObject ( TagName = &quot;<font color="#569cd6">TAG1</font>&quot; )
 * 	    Children = DzTagObjects
 * 	    DzTagObject ( TagName = &quot;<font color="#92d050">Attr1</font>&quot; , TagValue = &quot;...&quot; )
 * 	    DzTagObject ( TagName = &quot;<font color="#92d050">Attr2</font>&quot; , TagValue = &quot;...&quot; )
 * 	DzTagObject ( TagName = &quot;<font color="#569cd6">TAG1</font>&quot; , TagValue =
 * 	    &quot;<font color="#ce9178">some text</font>&quot; )
 * 	DzTagObject ( TagName = &quot;<font color="#569cd6">TAG1</font>&quot; )
 * 	    Children = DzTagObjects
 * 	    DzTagObject ( TagName = &quot;<font color="#569cd6">TAG11</font>&quot; )
 * 	        Children = DzTagObjects
 * 	        DzTagObject ( TagName = &quot;<font color="#92d050">Attr1</font>&quot; , TagValue = &quot;...&quot; )
 * 	        DzTagObject ( TagName = &quot;<font color="#92d050">Attr2</font>&quot; , TagValue = &quot;...&quot; )
 * 	    DzTagObject ( TagName = &quot;<font color="#569cd6">TAG11</font>&quot; , TagValue =
 * 	        &quot;<font color="#ce9178">some text</font>&quot; )
 * </pre>
 *
 */
public class DzTagObject {

    /**
     * Xml文件转换缩进
     */
    public static final String XmlSerializerIndent = "    ";

    /**
     * Xml文件保存时的换行
     */
    public static final String XmlSerializerNewLine = "\r\n";

    /**
     * Attribute is an XML attribute stored as a child. Property is a tag holding text. Container
     * is a tag with element children.
     */
    public static enum TagKind {
        Attribute, Property, Container,
    }

    /**
     * 标签名称。
     * <p>
     * 子标签之间可以同名。
     */
    public final String TagName;

    /**
     * 标签值，包括标签的属性值和标签的文本内容。
     */
    public String TagValue = null;

    /**
     * 标签的类型。<br>
     * 标签的类型包括：标签属性、含文本内容标签、容器标签。
     */
    public TagKind TagType = TagKind.Property;

    /**
     * 子标签集合。如果标签无子标签，子标签集合为 null。
     */
    public ObjectList<DzTagObject> Children = null;

    /**
     * This one instance is returned by safeChildren for every childless tag, so adding to it would
     * give every childless tag that child.
     */
    protected static final ObjectList<DzTagObject> sEmptyChildren = new ObjectList<DzTagObject>();

    /**
     * 构造标签对象。
     *
     * @param tagName 在本次构造过程中，{@link #TagName DzTagObject.TagName} 被赋值，不可修改。
     */
    public DzTagObject(String tagName) {
        // TagValue stays null and TagType stays Property until set.
        TagName = tagName;
    }

    /**
     * 构造标签对象。
     *
     * @param tagName  在本次构造过程中，{@link #TagName DzTagObject.TagName} 被赋值，不可修改。
     * @param tagValue 本次构造过程中，{@link #TagValue DzTagObject.TagValue} 被赋值。
     * @param tagType  也是在本次构造过程中，{@link #TagType DzTagObject.TagType} 被赋值。可根据需要在构造完成后修改。
     */
    public DzTagObject(String tagName, String tagValue, TagKind tagType) {
        TagName = tagName;
        TagValue = tagValue;
        TagType = tagType;
    }

    /**
     * @return 标签名称的Hash值。
     */
    @Override
    public int hashCode() {
        // Tags with the same name hash alike. A null TagName throws NullPointerException.
        return TagName.hashCode();
    }

    /**
     * 加载标签及其子标签。
     *
     * @param parser 传入的待解析的 {@link XmlPullParser} 对象。
     * @return 返回解析得到的 {@link DzTagObject} 对象，失败时返回 null。
     * @see android.util.Xml
     */
    public static DzTagObject load(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The current event is tested before advancing, so a parser already on a START_TAG uses
        // that tag. Null means the document ended before any start tag.
        if (!nextUntil(parser, XmlPullParser.START_TAG)) return null;

        DzTagObject tag = new DzTagObject(parser.getName());
        // Attributes become Attribute children and are always added before any element child. save
        // and getProperty depend on that order.
        int count = parser.getAttributeCount();
        if (count > 0) {
            tag.Children = new ObjectList<DzTagObject>();
            for (int i = 0; i < count; ++i) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                tag.Children.add(new DzTagObject(name, value, DzTagObject.TagKind.Attribute));
            }
        }

        int event = parser.next();
        // 跳过开始标签之后的注释
        while (event == XmlPullParser.COMMENT) event = parser.next();

        switch (event) {
            // An element with no content, such as <A/>, gets an empty string rather than null, so
            // it reads as a Property with "".
            case XmlPullParser.END_TAG:
                tag.TagValue = "";
                return tag;
            // A single text node followed directly by END_TAG makes a Property tag. If anything
            // else follows the text, the value is discarded. The loop below then handles that
            // following event, which has already been read.
            case XmlPullParser.TEXT:
                tag.TagValue = parser.getText();
                event = parser.next();
                if (event == XmlPullParser.END_TAG) return tag;
                // 文本之后还有其他内容，不作为文本标签处理
                tag.TagValue = null;
                break;
            default:
                break;
        }

        while (true) {
            switch (event) {
                // Reaching END_DOCUMENT before this tag's END_TAG still returns the tag built so
                // far rather than failing.
                case XmlPullParser.END_DOCUMENT:
                case XmlPullParser.END_TAG:
                    return tag;
                case XmlPullParser.START_TAG:
                    // The child starts at this START_TAG, so nextUntil does not move the parser.
                    // The child returns with the parser on its own END_TAG, and the next() at the
                    // bottom of the loop steps past it. A failed child makes the whole tree fail
                    // with null.
                    DzTagObject child = load(parser);
                    if (child == null) return null;
                    if (tag.Children == null) tag.Children = new ObjectList<DzTagObject>();
                    tag.Children.add(child);
                    // Any element child turns this tag into a Container. Text around the children
                    // is ignored, and TagValue stays null.
                    tag.TagType = DzTagObject.TagKind.Container;
                    break;
                case XmlPullParser.TEXT:
                case XmlPullParser.COMMENT:
                    break;
                // Any event type not listed here fails the whole load with null.
                default:
                    return null;
            }
            event = parser.next();
        }
    }

    /**
     * 根据数据流的信息构造 {@link DzTagObject} 对象。
     *
     * @param inputStream 传入的待解析的 {@link InputStream} 对象。
     * @return 返回解析得到的 {@link DzTagObject} 对象，失败时返回 null。
     */
    public static DzTagObject load(InputStream inputStream) {
        // A null stream returns null. The stream is read but not closed here.
        if (inputStream == null) return null;
        XmlPullParser parser = null;
        try {
            parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            return load(parser);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return null;
    }

    /**
     * 根据文件名称加载 {@link DzTagObject} 对象。
     *
     * @param filePath 传入的待解析的文件路径名称。
     * @return 返回解析得到的 {@link DzTagObject} 对象。
     */
    public static DzTagObject load(String filePath) {
        if (TextUtils.isEmpty(filePath)) return null;
        XmlPullParser parser = null;
        FileInputStream in = null;
        try {
            parser = Xml.newPullParser();
            in = new FileInputStream(filePath);
            parser.setInput(in, "UTF-8");
            return load(parser);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            throw rethrow(e);
        } finally {
            closeQuietly(in);
        }
        return null;

    }

    /**
     * 将 {#link String} 类型数据解析成 {@link DzTagObject} 类型数据。
     *
     * @param data 传入的待解析的XML字符串。
     * @return 返回解析得到的 {@link DzTagObject} 对象。
     */
    public static DzTagObject valueOf(String data) {
        try {
            // Null or empty input returns null. Any parse error is rethrown rather than turned
            // into null.
            if (TextUtils.isEmpty(data)) return null;
            InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            return load(parser);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * 对标签进行串行化。
     *
     * @param aSerializer 传入的待串行化的 {@link XmlSerializer} 对象。
     * @param aIndent     格式化输出时的缩进，如果为 null 不格式化输出。
     * @return 成功返回 true，否则返回 false。
     */

    public boolean save(XmlSerializer aSerializer, String aIndent) throws IOException {
        if (aIndent != null) aSerializer.text(aIndent);
        aSerializer.startTag(null, TagName);
        if (Children != null) {
            for (DzTagObject tag : Children) {
                // Attribute children are written only while they come first. The loop stops at the
                // first non-attribute, and the container loop below skips attributes, so an
                // attribute placed after an element child is dropped from the output. load always
                // adds attributes before element children.
                if (!tag.isAttribute()) break;
                aSerializer.attribute(null, tag.TagName, XmlEscaper.escape(tag.TagValue));
            }
        }
        // A Container needs non-null Children. load sets Container only after adding a child, so a
        // tag switched to Container by hand with no children throws here.
        if (TagType == TagKind.Container) {
            if (aIndent != null) aSerializer.text(XmlSerializerNewLine);
            String indent = null;
            // Each nesting level adds four spaces. A root written with "" puts its children at
            // four spaces and its grandchildren at eight.
            if (aIndent != null) indent = aIndent + XmlSerializerIndent;
            for (DzTagObject tag : Children) {
                if (tag.isAttribute()) continue;
                // A false from a child stops output without closing this tag.
                if (!tag.save(aSerializer, indent)) return false;
            }
            if (aIndent != null) aSerializer.text(aIndent);
        } else {
            aSerializer.text(XmlEscaper.escape(TagValue));
        }
        aSerializer.endTag(null, TagName);
        // The newline after each end tag makes the next sibling's indent start at the beginning of
        // a line.
        if (aIndent != null) aSerializer.text(XmlSerializerNewLine);
        return true;
    }

    /**
     * 将 {@link DzTagObject} 对象的数据保存到输出流中。
     *
     * @param out    传入的保存输出数据的 {@link OutputStream} 对象。
     * @param indent 传入的格式化输出参数。
     * @return 转换成功返回 true，否则返回 false。
     */

    public boolean save(OutputStream out, String indent) {

        // A null stream returns false. The stream is not closed here, so the caller keeps
        // ownership.
        if (out == null) return false;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // The declaration is written with standalone set to true. In indented mode a line
            // break follows it.
            serializer.startDocument("UTF-8", true);
            if (indent != null) serializer.text(XmlSerializerNewLine);
            if (!save(serializer, indent)) return false;
            serializer.endDocument();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            throw rethrow(e);
        }

        return true;
    }

    /**
     * 将 {@link DzTagObject} 对象的数据保存到文件当中。
     *
     * @param filePath 传入的保存数据的文件路径名称。
     * @return 转换成功返回 true，否则返回 false。
     */

    public boolean save(String filePath) {

        // A null or empty path returns false. A path that cannot be opened also returns false, and
        // other errors propagate.
        if (TextUtils.isEmpty(filePath)) return false;

        FileOutputStream out = null;
        try {

            XmlSerializer serializer = Xml.newSerializer();
            out = new FileOutputStream(filePath);
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.text(XmlSerializerNewLine);
            // Files are always written indented from column zero, with a line break after the XML
            // declaration.
            if (!save(serializer, "")) return false;
            serializer.endDocument();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            throw rethrow(e);
        } finally {
            closeQuietly(out);
        }

        return true;
    }

    /**
     * 将 {@link DzTagObject} 类型的数据转成 {@link String} 文本输出。
     *
     * @return 返回转换的字符串文本数据。
     */
    @Override
    public String toString() {

        try {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            // A null indent writes the whole tree after the declaration with no line breaks or
            // indentation.
            if (!save(serializer, null)) return null;
            serializer.endDocument();

            return out.toString("UTF-8");

        } catch (IOException e) {
        }

        // Only IOException is turned into null; other exceptions propagate.
        return null;
    }

    /**
     * 查询 {@link #TagType DzTagObject.TagType} 是否为 {@link TagKind#Attribute TagKind.Attribute}。
     *
     * @return 返回查询的 {@link #TagType DzTagObject.TagType} 类型属性（是否为标签属性）
     */
    public boolean isAttribute() {
        return TagType == TagKind.Attribute;
    }

    /**
     * 获取指定名称的属性数据。
     *
     * @param name 指定获取属性数据的名称。
     * @return 返回查找到的类型为 {@link String} 的属性数据，查找失败则返回 null。
     */

    public String getProperty(String name) {
        return getProperty(name, true);
    }

    /**
     * 获取指定名称的属性数据。
     *
     * @param name              指定获取属性数据的名称。
     * @param withAttributeProp 为 true 时同时查找标签属性，否则只查找含文本内容的子标签。
     * @return 返回查找到的类型为 {@link String} 的属性数据，查找失败则返回 null。
     */
    public String getProperty(String name, boolean withAttributeProp) {

        if (Children == null) return null;
        if (TextUtils.isEmpty(name)) return null;

        for (DzTagObject child : Children) {
            // Attribute falls through to Property only when withAttributeProp is true, and
            // Container children are never matched. Matching ignores case and the first hit wins,
            // so an attribute shadows a same-named text child because attributes come first.
            switch (child.TagType) {
                case Attribute:
                    if (!withAttributeProp) continue;
                case Property:
                    break;
                default:
                    continue;
            }
            if (name.equalsIgnoreCase(child.TagName)) return child.TagValue;
        }
        return null;
    }

    public String getContent() {
        String content = getProperty("Content");
        // A non-empty Content attribute or text child wins. When it is missing or empty, TagValue
        // is used instead. For example, <T Content="">x</T> gives "x".
        if (TextUtils.isEmpty(content)) {
            content = TagValue;
        }
        return content;
    }

    /**
     * @return 返回对应标签的子标签集合，如果子标签集合为 null，返回一个共享的空的子标签集合。
     * <p>
     * 无需判空
     */
    public ObjectList<DzTagObject> safeChildren() {
        return Children == null ? sEmptyChildren : Children;
    }

    /**
     * 根据标签的名称查找子标签。
     *
     * @param name 指定查找子标签的名称。
     * @return 返回找到的子标签，查找失败则返回 null。
     */
    public DzTagObject getChild(String name) {

        if (Children == null) return null;
        if (TextUtils.isEmpty(name)) return null;

        // Children of every kind match, attributes included. Matching ignores case and the first
        // match wins.
        for (DzTagObject child : Children) {
            if (name.equalsIgnoreCase(child.TagName)) return child;
        }
        return null;
    }

    public ObjectList<DzTagObject> getChildren(String name) {
        // This always returns a new list, empty rather than null when nothing matches.
        ObjectList<DzTagObject> children = new ObjectList<DzTagObject>();

        if (Children == null) return children;
        if (TextUtils.isEmpty(name)) return children;

        for (DzTagObject child : Children) {
            if (name.equalsIgnoreCase(child.TagName)) children.add(child);
        }
        return children;
    }

    public static boolean nextUntil(XmlPullParser parser, int eventType) throws XmlPullParserException, IOException {
        int type = parser.getEventType();
        // The method returns true at once if the current event already matches, and false if
        // END_DOCUMENT comes first.
        while (type != eventType) {
            if (type == XmlPullParser.END_DOCUMENT) return false;
            type = parser.next();
        }
        return true;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 原样抛出异常，调用处无需声明受检异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Throws the given throwable unchanged. T is inferred as RuntimeException at each call, so
        // checked exceptions such as IOException and XmlPullParserException leave load, valueOf
        // and save without being declared. It never returns normally; the return type only lets
        // callers write throw rethrow(e), so the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
