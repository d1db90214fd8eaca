/*
 * Stand-in for the plist parser that TanpuraLoader calls: hands the text on to dd-plist and
 * returns plain Java values (a dict becomes a HashMap, a string a String, true/false a Boolean).
 */
package plist;

import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;

public class PlistParser {
    public static Object parse(String xml) throws Exception {
        return PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8)).toJavaObject();
    }
}
