/*
 * Turns values into text and back, with a table of type codes so a caller can store a type index
 * next to the text. objToStr writes Hashtables as {key=value,...}, nesting as needed, writes
 * arrays as comma lists with inner arrays in braces, and writes anything else with String.valueOf.
 * strToObj reverses this by target type. The separators , = { and } inside values are escaped with
 * a leading '/' when written and restored by cleanStr when read.
 */
package ims.mobile.store;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Interval;
import ims.mobile.script.types.Time;
import ims.mobile.script.types.Timestamp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class StoreUtil {

	/**
	 * A class's position is its code, e.g. Integer is 1 and Hashtable is 10, so reordering or
	 * inserting entries changes how stored codes decode.
	 */
	private static final Class<?>[] CLASS_CODE = { String.class, Integer.class,
			Double.class, Boolean.class, String[].class, String[][].class,
			Time.class, Timestamp.class, Date.class, Interval.class,
			Hashtable.class };

	/**
	 * Only an exact class match counts, so a subclass or an unlisted type such as Long gives null.
	 */
	public static Integer getCode4Class(Object obj) {
		for (int i = 0; i < CLASS_CODE.length; i++) {
			if (CLASS_CODE[i].equals(obj.getClass())) {
				return Integer.valueOf(i);
			}
		}
		return null;
	}

	public static Class<?> getClass4Code(int code) {
		return CLASS_CODE[code];
	}
	
	public static String objToStr(Object obj){
		if(obj instanceof Hashtable){
			return hashToStr(obj);
		}else{
			if(obj.getClass().isArray()){
				return arrToStr(obj);
			}else{
				return String.valueOf(obj);
			}
		}
	}
	
	
	/**
	 * Example: a table mapping "a" to Integer 1 becomes {"a"=1}; the trailing comma is cut, and an
	 * empty table gives {}.
	 */
	private static String hashToStr(Object obj){
		String out = "{";
		Hashtable hash = (Hashtable)obj;
		for(Object oEntry:hash.entrySet()){
			Map.Entry entry = (Map.Entry)oEntry;
			if(entry.getValue() instanceof Hashtable){
				out += prepareObjToStr(entry.getKey())+"="+ hashToStr(entry.getValue()) + ",";
			}else{
				out += prepareObjToStr(entry.getKey())+"="+ prepareObjToStr(entry.getValue()) + ",";
			}
		}	
		if(out.endsWith(",")){
			out = out.substring(0, out.length() - 1);
		}
		out+="}";
		return out;
	}
	
	/**
	 * Strings get quotes so the reader can tell them from numbers and booleans, e.g. x,y is
	 * written as "x/,y".
	 */
	private static String prepareObjToStr(Object obj){
		if(obj==null){
			return "null";
		}
		String str = Utils.replace(obj.toString(), ",", "/,");
		str = Utils.replace(str, "=", "/=");
		str = Utils.replace(str, "}", "/}");
		str = Utils.replace(str, "{", "/{");
		if( obj instanceof String)
			return "\""+str+"\"";
		return str;
	}
	
	/**
	 * Example: {{"a","b"},{"c"}} is written as {"a","b"},{"c"}, with no outer braces.
	 */
	private static String arrToStr(Object obj){
		String out="";
		Object[] arr =( Object[])obj;
		for(int i=0; i<arr.length; i++){
			if(arr[i].getClass().isArray()){
				out += "{" + arrToStr(arr[i]) + "}";
			}else{
				out+=prepareObjToStr(arr[i]);
			}
			if(i<arr.length-1)
				out+=",";
		}
		return out;
	}
	
	public static Object getObj(MDSetAnswer mdSetAnswer) {
		return strToObj(mdSetAnswer.response, getClass4Code(mdSetAnswer.code));
	}
	
	/**
	 * Other types need a public constructor that takes a String, e.g. Integer("5"); if that fails,
	 * the error is logged and null is returned.
	 */
	public static Object strToObj(String value, Class<?> conv){
		if(conv.equals(Hashtable.class)){
			Hashtable obj = new Hashtable();
			strToHash(value, 0, obj);
			return obj;
		}else{
			if(conv.isArray()){
				return strToArr(value);
			}else{
				try{
					Constructor<?> constr = conv.getConstructor(String.class);
					return constr.newInstance(value);
				}catch(Exception e){
					DebugMessage.println(e);
					return null;
				}
			}
		}
	}
	
	/**
	 * Walks the text one character at a time: '=' switches from collecting the key to collecting
	 * the value, and an unescaped ',' or '}' stores the pair. It returns the index of the closing
	 * '}' so a nested call's caller resumes after it.
	 */
	private static int strToHash(String str, Integer pos, Hashtable obj){
		String key="";
		Object value = null;
		for(; pos < str.length(); pos++){
			if(str.charAt(pos)=='{'){
				// A '{' at index 0 opens the top-level table itself; a '{' anywhere else starts a
				// nested table, which becomes the current value.
				if(pos!=0){
					Hashtable ht = new Hashtable();
					value=ht;
					pos = strToHash(str, pos + 1, ht);
				}				
			}else if(str.charAt(pos)=='}' && (   pos==0 || str.charAt(pos-1)!='/')){ //jezeli } nie posiada poprzedzajacego znaku /
					// Stores a pending pair only if '=' or a nested table was seen, so {} yields
					// an empty table.
					if(value!=null){
						obj.put(prepareStrToObj(key), prepareStrToObj(value));
					}
					return pos;
			}else if(str.charAt(pos)=='=' && !(pos!=0 && str.charAt(pos-1)=='/')){ //jezeli = nie posiada poprzedzajacego znaku /
				value = "";
			}else if(str.charAt(pos)==',' && !(pos!=0 && str.charAt(pos-1)=='/')){ //jezeli , nie posiada poprzedzajacego znaku /
				obj.put(prepareStrToObj(key), prepareStrToObj(value));
				key = "";
				value = null;
			}else{
				if(value==null){
					key=key+str.charAt(pos);
				}else{
					if(value instanceof String)
						value=((String)value)+str.charAt(pos);
				}
			}
		}
		// Text that ends without a closing brace still stores the last pair.
		obj.put(prepareStrToObj(key), prepareStrToObj(value));
		return pos;
	}
	
	
	/**
	 * Example: "true" becomes Boolean.TRUE, "2.5" becomes a Double, "7" becomes an Integer, and
	 * "\"a/=b\"" becomes a=b. Since a -1 from Utils.StrToDouble counts as not numeric, real -1 and
	 * -1.0 are accepted explicitly.
	 */
	private static Object prepareStrToObj(Object value){
		if(value==null)
			return null;
		if(value instanceof Hashtable)
			return value;
		String val = value.toString();
		if(val.equals("null")){
			return null;
		}else if(val.equals("true")){
			return Boolean.TRUE;
		}else if(val.equals("false")){
			return Boolean.FALSE;
		}else if(Utils.StrToDouble(val)!=-1 || val.equals("-1") || val.equals("-1.0")){
			if(val.indexOf(".")!=-1)
				return Utils.StrToDouble(val);
			else
				return  Utils.StrToIntObj(val);
		}else{
			return cleanStr(val);
		}
	}
	
	/**
	 * Removes one pair of surrounding quotes, then undoes the '/' escapes added by
	 * prepareObjToStr.
	 */
	private static String cleanStr(String value){
		if(value.startsWith("\"") && value.endsWith("\"")){
			value = value.substring(1, value.length()-1);
		}
		value = Utils.replace(value, "/,", ",");
		value = Utils.replace(value, "/=", "=");
		value = Utils.replace(value, "/}", "}");
		value = Utils.replace(value, "/{", "{");
		return value;
	}
	
	/**
	 * Example: {"a","b"},{"c"} gives [[a,b],[c]], because each unescaped '{' up to the next
	 * unescaped '}' is decoded as a flat list.
	 */
	private static Object[] strToArr(String value){
		if(value.startsWith("{")){
			ArrayList<Object> arr = new ArrayList<Object>();
			for(int i =-1;(i=indexOfUnescaped(value,'{',i+1))!=-1;){
				String str = value.substring(i+1, indexOfUnescaped(value,'}',i));
				arr.add(strToArr(str));
			}
			return arr.toArray(new String[0][]);
		}else{
			ArrayList<String> arr = new ArrayList<String>();
			int r=0;
			for(int i=0;(i=value.indexOf(',',i+1))!=-1;){
				if(value.charAt(i-1)=='/') //jezeli , jest poprzedzony znakiem / to nie jest separatorem
					continue;
				String str = cleanStr(value.substring(r, i));					
				arr.add(str);
				r=i+1;	
			}
			arr.add(cleanStr(value.substring(r))); //ostatni lub jedyny
			return arr.toArray(new String[0]);
		}
	}
	
	/**
	 * Returns the first c at or after from that is not preceded by '/', or -1 if there is none.
	 */
	private static int indexOfUnescaped(String s, char c, int from){
		for(int i=s.indexOf(c,from); i!=-1; i=s.indexOf(c,i+1)){
			if(i==0 || s.charAt(i-1)!='/')
				return i;
		}
		return -1;
	}
	
}
