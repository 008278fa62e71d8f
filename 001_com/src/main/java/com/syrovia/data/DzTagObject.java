/*
 * Maps XML elements to and from a tree of DzTagObject nodes. An element's attributes become
 * Attribute-kind children at the front of Children. A text-only element keeps its text in
 * TagValue, and an element with nested elements becomes a Container whose element children follow
 * the attributes. The load overloads and valueOf build a tree from a parser, stream, file path or
 * string, and each of them ends in the recursive load(XmlPullParser). The save overloads and
 * toString write the tree back through an XmlSerializer: attributes first, then either the text
 * value or each child element. The lookup helpers search only one node's direct Children and match
 * names without regard to case.
 */
package com.syrovia.data;

import android.text.TextUtils;
import android.util.Xml;

import com.syrovia.common.IntHolder;
import com.syrovia.common.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * 数据模型节点。多个节点之间可以嵌套形成树形结构或列表。
 * 此类可用于生成跟数据标签对象相关的XML，亦可用于读取XML数据。
 *
 */
public class DzTagObject {
    /**
     * Set once in the constructor and used as the element or attribute name on save; hashCode
     * calls TagName.hashCode(), so a node built with a null name throws NullPointerException
     * there.
     */
    final public String TagName;

    /**
     * After load this holds "" for an empty element, the text of a text-only element, and null for
     * an element that has child elements; save escapes and writes it for every non-Container node.
     */
    public String TagValue = null;

    /** 标签值的类型：指示当前标签值的类别是普通属性、节点属性或者容器。默认为{@link TagKind#Property 普通属性}。 */
    public TagKind TagType = TagKind.Property;

    /**
     * 当前标签的子标签列表，包括当前标签的节点属性{@link TagKind#Attribute}以及所包含的子标签；
     * 没有任何子标签时为null。
     */
    public ObjectList<DzTagObject> Children = null;

    /** 节点的值 */
    public static enum TagKind {
        /** 指示当前为节点属性。 */
        Attribute,
        /** 指示当前为普通属性。 */
        Property,
        /** 指示当前为容器。 */
        Container,
    }

    /** 生成XML时使用的换行字符：固定为windows上的 "\r\n" */
    static public final String XmlSerializerNewLine = "\r\n";

    /** 生成XML时使用的缩进字符：固定为4个空格。 */
    static public final String XmlSerializerIndent = "    ";

    /**
     * 构造一个只有当前节点的标签对象。
     *
     * @param tagName 当前节点的标签名称。
     */
    public DzTagObject(String tagName) {
        TagName = tagName;
    }

    /**
     * 构造一个标签对象。
     *
     * @param tagName 当前节点的标签名称。
     * @param tagValue 标签的值。
     * @param tagType 标签值的类型。
     */
    public DzTagObject(String tagName, String tagValue, TagKind tagType) {
        TagName = tagName;
        TagValue = tagValue;
        TagType = tagType;
    }

    /**
     * 推进读取器的读取次序直到指定的节点类型。
     * 如果读取器已经到达了XML文件末端，则返回false。
     *
     * @param reader 用于读取XML数据的读取器。
     * @param tagType 要切换到的节点类型。
     * @return 如果能够推进到指定节点类型，则返回true，否则返回false。
     */
    public static boolean nextUntil(XmlPullParser reader, int tagType) throws XmlPullParserException, IOException {
        // The loop tests the current event before advancing, so a reader already on the wanted
        // event returns true without moving; reaching END_DOCUMENT first returns false.
        for (int type = reader.getEventType(); type != tagType; type = reader.next()) {
            if (type == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }
        return true;
    }

    /**
     * 空的子节点列表，用于方便的进行遍历操作。
     */
    public static final ObjectList<DzTagObject> sEmptyChildren = new ObjectList<DzTagObject>();

    /**
     * 从XML读取器中读取一段数据，解析为一个标签对象。
     *
     * @param reader 用于读取XML数据的读取器，将从下一个开始标签处开始读取。
     * @return 如果读取正常，则返回读取到的标签对象；否则返回null。
     */
    public static DzTagObject load(XmlPullParser reader) throws XmlPullParserException, IOException {
        // 推进到开始标签，否则出错返回
        if (!nextUntil(reader, XmlPullParser.START_TAG))
            return null;

        // 开始新的标签读取
        int type;
        // When load recurses, the reader is already on this START_TAG, so nextUntil returned at
        // once and the name read here is the child's own.
        DzTagObject tag = new DzTagObject(reader.getName());

        // 读取当前标签的属性
        int count = reader.getAttributeCount();
        // Attributes are added before any child element, so they always form the leading run of
        // Children; save relies on this order when it writes them.
        if (count > 0) {
            tag.Children = new ObjectList<DzTagObject>();
            for (int i = 0; i < count; i += 1) {
                String name = reader.getAttributeName(i);
                String value = reader.getAttributeValue(i);
                tag.Children.add(new DzTagObject(name, value, TagKind.Attribute));
            }
        }

        // 跳过注释，跳转到下一个节点的起点位置
        while ((type = reader.next()) == XmlPullParser.COMMENT)
            ;

        // 当前标签直接结束，其值为空字符串
        if (type == XmlPullParser.END_TAG) {
            // An element with no content, such as <a/>, gets "" rather than null; the reader is
            // left on this element's END_TAG and the caller's loop moves past it with next().
            tag.TagValue = "";
            return tag;
        }

        // 只包含文本的标签
        if (type == XmlPullParser.TEXT) {
            // Text directly followed by the end tag is a plain Property, e.g. <Name>abc</Name>
            // gives TagValue "abc".
            tag.TagValue = reader.getText();
            type = reader.next();
            if (type == XmlPullParser.END_TAG) {
                return tag;
            }
            // Text followed by something else, such as <a>x<b/></a>, drops the text; type now
            // holds the event after the text, and the loop below handles it.
            tag.TagValue = null;
        }

        // 开始递归读取整个节点内容
        while (true) {
            // Comment events are stepped over; every other event is dispatched below, and the
            // reader then advances at the bottom of the loop.
            if (type != XmlPullParser.COMMENT) {
                switch (type) {
                    case XmlPullParser.END_DOCUMENT:
                    case XmlPullParser.END_TAG:
                        // END_DOCUMENT is handled like END_TAG, so an input that stops early still
                        // returns the part of the tree built so far.
                        return tag;
                    case XmlPullParser.START_TAG: {
                        // 遇到一个容器
                        DzTagObject subTag = load(reader);
                        if (subTag == null) {
                            return null;
                        }

                        if (tag.Children == null) {
                            tag.Children = new ObjectList<DzTagObject>();
                        }
                        tag.Children.add(subTag);
                        // One child element is enough to make this node a Container, whatever
                        // TagValue holds.
                        tag.TagType = TagKind.Container;
                        break;
                    }
                    // Text between child elements, such as the indentation save writes, is
                    // ignored, so pretty-printed output reloads to the same tree.
                    case XmlPullParser.TEXT:
                        break;
                    default:
                        // Any other event type makes the whole load return null.
                        return null;
                }
            }

            // 寻找下一个节点
            type = reader.next();
        }
    }

    /**
     * 从指定的输入流中读取标签对象。
     *
     * @param stream 要读取的XML输入流。
     * @return 如果读取成功，则返回读取到的标签对象；否则返回null。
     */
    public static DzTagObject load(InputStream stream) throws XmlPullParserException, IOException {
        // A null stream returns null without parsing; this method leaves the stream open.
        if (stream == null)
            return null;

        try {
            XmlPullParser reader = Xml.newPullParser();
            reader.setInput(stream, "UTF-8");
            return load(reader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从指定的文件中读取标签对象。
     *
     * @param fileName 要读取的文件路径。
     * @return 如果读取成功，则返回读取到的标签对象；否则返回null。
     */
    public static DzTagObject load(String fileName) throws XmlPullParserException, IOException {
        // A null or empty path returns null without touching the file system.
        if (TextUtils.isEmpty(fileName))
            return null;

        // Closing in finally runs on success and on parse exceptions alike; an IOException thrown
        // by close itself propagates.
        FileInputStream stream = null;
        try {
            XmlPullParser reader = Xml.newPullParser();
            stream = new FileInputStream(fileName);
            reader.setInput(stream, "UTF-8");
            return load(reader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * 从指定的字符串中读取标签对象。
     *
     * @param value 要读取的XML字符串。
     * @return 如果读取成功，则返回读取到的标签对象；否则返回null。
     */
    public static DzTagObject valueOf(String value) {
        try {
            if (TextUtils.isEmpty(value))
                return null;

            // The string is encoded as UTF-8 and parsed with the same encoding, so its characters
            // reach the parser unchanged.
            InputStream stream = new ByteArrayInputStream(value.getBytes("UTF-8"));
            XmlPullParser reader = Xml.newPullParser();
            reader.setInput(stream, "UTF-8");
            return load(reader);
        } catch (Throwable e) {
            // Checked XmlPullParserException and IOException escape unwrapped through sneakyThrow,
            // although valueOf declares no exceptions.
            throw DzTagObject.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public int hashCode() {
        // The hash depends only on TagName, so nodes with the same name hash alike whatever their
        // value or children.
        return TagName.hashCode();
    }

    /**
     * 输出当前标签对象。
     *
     * @param writer 用于输出当前数据的序列化器。
     * @param indent 每行前补缀的缩进字符串。
     * @return 如果输出正常，则返回true，否则返回false。
     */
    public boolean save(XmlSerializer writer, String indent) throws IOException {
        // A non-null indent turns on pretty-printing. With indent "" a root Container holding
        // Name="x" writes "<root>\r\n    <Name>x</Name>\r\n</root>\r\n".
        if (indent != null) {
            writer.text(indent);
        }

        // 开始当前标签
        writer.startTag(null, TagName);

        // 输出当前标签的属性
        if (Children != null) {
            // Only the leading run of Attribute children is written as attributes; the loop stops
            // at the first non-attribute child, which matches the order load produces.
            for (DzTagObject line : Children) {
                if (!line.isAttribute())
                    break;

                // Each attribute value passes through IntHolder.escapeXml before it is handed to
                // the serializer.
                writer.attribute(null, line.TagName, IntHolder.escapeXml(line.TagValue));
            }
        }

        // The Container branch iterates Children without a null check, so every Container node
        // needs a non-null Children list.
        if (TagType == TagKind.Container) {
            if (indent != null) {
                writer.text(XmlSerializerNewLine);
            }

            // 遍历所有的子标签以输出
            String subIndent = indent == null ? null : indent + XmlSerializerIndent;
            for (DzTagObject line : Children) {
                if (line.isAttribute())
                    continue;

                // A false result from any child stops output at once and is passed up to the
                // caller.
                if (!line.save(writer, subIndent))
                    return false;
            }

            if (indent != null) {
                writer.text(indent);
            }
        } else {
            // Property nodes, and Attribute nodes saved directly, write their escaped TagValue as
            // the element's text.
            writer.text(IntHolder.escapeXml(TagValue));
        }

        // 结束当前标签
        writer.endTag(null, TagName);
        // The trailing newline ends this line so that the next sibling's indent starts a new line.
        if (indent != null) {
            writer.text(XmlSerializerNewLine);
        }

        return true;
    }

    /**
     * 将当前数据输出到一个输出流中。
     *
     * @param stream 要输出数据的流对象。
     * @param indent 每行前补缀的缩进字符串，如null表示不需要产生换行字符。
     * @return 如果输出没有异常，则返回true，否则返回false。
     */
    public boolean save(OutputStream stream, String indent) throws IOException {
        // A null stream returns false before any serializer is created.
        if (stream == null)
            return false;

        try {
            XmlSerializer writer = Xml.newSerializer();
            writer.setOutput(stream, "UTF-8");
            // The declaration is written with standalone set to true; a newline follows it only
            // when pretty-printing, so compact output stays on one line.
            writer.startDocument("UTF-8", true);
            if (indent != null) {
                writer.text(XmlSerializerNewLine);
            }

            if (!save(writer, indent))
                return false;

            // 结束文档
            writer.endDocument();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将当前数据输出到一个文件中。
     *
     * @param fileName 要输出的文件路径。
     * @return 如果输出没有异常，则返回true，否则返回false。
     */
    public boolean save(String fileName) throws IOException {
        // A null or empty path returns false; otherwise the file is always written pretty-printed
        // from a root indent of "".
        if (TextUtils.isEmpty(fileName))
            return false;

        FileOutputStream stream = null;
        try {
            XmlSerializer writer = Xml.newSerializer();
            stream = new FileOutputStream(fileName);
            writer.setOutput(stream, "UTF-8");
            writer.startDocument("UTF-8", true);
            writer.text(XmlSerializerNewLine);

            if (!save(writer, ""))
                return false;

            // 结束文档
            writer.endDocument();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every path, including when a child save returns false or the
            // serializer throws.
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * 将当前数据输出为一个字符串。
     *
     * @return 如果输出没有异常，则返回当前数据对应的UTF-8格式XML字符串，否则返回null。
     */
    @Override
    public String toString() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            XmlSerializer writer = Xml.newSerializer();
            writer.setOutput(stream, "UTF-8");
            writer.startDocument("UTF-8", true);
            // A null indent gives compact output with no added newlines or indentation.
            if (!save(writer, null))
                return null;

            // 结束文档
            writer.endDocument();
            // The buffered bytes are decoded with the same UTF-8 encoding the serializer wrote;
            // any IOException yields null.
            return stream.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 判断当前节点是否为节点属性 {@link TagKind#Attribute Attribute}。
     *
     * @return 如果当前节点属于属性，则返回true，否则返回false。
     */
    public boolean isAttribute() {
        return TagType == TagKind.Attribute;
    }

    /**
     * 获取当前节点的指定子属性名称对应的属性值。
     *
     * @param name 子属性名称。
     * @return 如果存在子属性，则返回该子属性对应的属性值；否则返回null。
     */
    public String getProperty(String name) {
        // Passing true searches both Attribute and Property children.
        return getProperty(name, true);
    }

    /**
     * 获取当前节点的指定普通属性或者节点属性名称对应的属性值。
     *
     * @param name 属性名称。
     * @param multi true表示既查找普通属性，也查找节点属性，false表示仅查找普通属性。
     * @return 如果存在该属性，则返回该属性对应的属性值；否则返回null。
     */
    public String getProperty(String name, boolean multi) {
        if (Children == null)
            return null;

        // 没有给定查找的属性名称
        if (TextUtils.isEmpty(name))
            return null;

        // 开始遍历每个子节点
        for (DzTagObject line : Children) {
            // Attribute falls through into the Property case when multi is true, so both kinds
            // reach the name test; Container children are always skipped.
            switch (line.TagType) {
                case Attribute:
                    if (!multi)
                        continue;
                case Property:
                    break;
                default:
                    continue;
            }

            // Names match without regard to case, and the first match in Children order wins, so
            // an attribute hides a Property child with the same name.
            if (name.equalsIgnoreCase(line.TagName))
                return line.TagValue;
        }

        return null;
    }

    /**
     * 获取当前容器中的内容。
     *
     * @return 当前容器中的内容字符串。
     */
    public String getContent() {
        // A "Content" attribute or property takes precedence, and an empty one falls back to
        // TagValue; <Item Content="">abc</Item> gives "abc".
        String text = getProperty("Content");
        if (TextUtils.isEmpty(text)) {
            text = TagValue;
        }

        return text;
    }

    /**
     * 安全的获取当前节点的子节点列表，即在当前节点无任何子节点时返回一个空的子节点列表。
     *
     * @return 当前节点的子节点列表；如果当前节点无任何子节点，则返回一个空的子节点列表。
     */
    public ObjectList<DzTagObject> safeChildren() {
        // Every childless node returns the same shared sEmptyChildren instance, so adding to the
        // returned list changes it for all such nodes.
        return Children == null ? sEmptyChildren : Children;
    }

    /**
     * 获取当前节点的指定名称的子节点。
     *
     * @param name 子节点名称。
     * @return 如果存在子节点，则返回该子节点；否则返回null。
     */
    public DzTagObject getChild(String name) {
        if (Children == null)
            return null;

        // 没有给定查找的属性名称
        if (TextUtils.isEmpty(name))
            return null;

        // 开始遍历每个子节点
        for (DzTagObject line : Children) {
            // All kinds of children are matched, attributes included, and the first name match in
            // Children order is returned.
            if (name.equalsIgnoreCase(line.TagName))
                return line;
        }

        return null;
    }

    /**
     * 获取当前节点的指定子节点名称对应的多个节点对象。
     *
     * @param name 子节点名称。
     * @return 返回所有符合条件的节点对象集合。
     */
    public ObjectList<DzTagObject> getChildren(String name) {
        // The result is always a new, non-null list, and it is empty when nothing matches.
        ObjectList<DzTagObject> result = new ObjectList<DzTagObject>();
        if (Children == null)
            return result;

        // 没有给定查找的属性名称
        if (TextUtils.isEmpty(name))
            return result;

        // 开始遍历每个子节点
        for (DzTagObject line : Children) {
            if (name.equalsIgnoreCase(line.TagName)) {
                result.add(line);
            }
        }

        return result;
    }

    /** 原样抛出异常，无需在方法上声明受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, and T is inferred as RuntimeException at the call
        // site, so the compiler does not require checked exceptions to be declared; the method
        // always throws and never returns.
        throw (T) thrown;
    }
}
