/*
 * Maps model objects to and from wire formats by reflection. toParamString builds a URL query
 * string from the declared fields. copy fills public fields from the JSON keys that match them.
 */
package org.elledor.familystore.classes;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.elledor.familystore.models.PDRepo;

/*
// A class in which field names match request parameter names
*/

public class PDModel {

    public final String toParamString() throws UnsupportedEncodingException, IllegalArgumentException, IllegalAccessException
    {
        String response = "";
        // Covers only fields declared on the runtime subclass, not inherited ones; a non-public
        // field makes get throw IllegalAccessException.
        Field[] fields = this.getClass().getDeclaredFields();

        for (int j = 0; j < fields.length; j++) {
            String fieldName = fields[j].getName();
            // A null field first becomes the text "null" and the check below turns that into an
            // empty value, e.g. Name=null, Age=3 gives "Name=&Age=3".
            String fieldVal = URLEncoder.encode(String.valueOf(fields[j].get(this)), "UTF-8"); // URL-encode the value

            if (fieldVal == null || fieldVal.equals("null"))
                fieldVal = "";

            response += fieldName + "=" + fieldVal;
            // An ampersand goes only between pairs, so the string never ends with one; a class
            // with no fields gives "".
            response += (j < (fields.length - 1)) ?  "&" : "";
        }

        return response;
    }

    public Object copy(JSONObject obj) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, JSONException
    {
        Iterator<?> keys = obj.keys();
        while( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                // getField finds public fields, inherited ones included; an unknown key throws
                // NoSuchFieldException, which the catch logs before moving on to the next key.
                Field f = this.getClass().getField(key);
                String typeName = f.getType().getName();
                // The type is matched by a substring of its name, so int, double and String fields
                // are set; fields of any other type are left unchanged, and a value of the wrong
                // JSON type throws and is logged.
                if (typeName.contains("int")) f.set(this, obj.getInt(key));
                else if (typeName.contains("double")) f.set(this,obj.getDouble(key));
                else if (typeName.contains("String")) f.set(this,obj.getString(key));
            } catch(Exception ex) {
                PDRepo.instance().logException("PDModel.copy key:"+key+" not found in model",ex);
            }
        }
        return this;
    }
}
