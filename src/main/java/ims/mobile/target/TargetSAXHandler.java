/*
 * Streams a targets XML document into address records. Each target element becomes an IMSAddress,
 * and its nested field elements fill the slot named by the matching descriptor's index. At the
 * target's end tag the finished address goes to storage. The count attribute on the targets
 * element sets the total for progress reports to the listener.
 */
package ims.mobile.target;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TargetSAXHandler extends DefaultHandler {
    
    private int count = 0;
    /**
     * Stays -1 when the targets element has no count attribute, and that value is then passed on
     * as the progress total.
     */
    private int size = -1;
    private IMSAddressField[] iaf;
    private IMSAddressField af;
    private StringBuffer tempVal;
    private IMSAddress address;
    private TargetStorage targetStorage;
    private SynchroListener sl;

    public TargetSAXHandler(IMSAddressField[] iaf, TargetStorage targetStorage,SynchroListener sl) {
        this.iaf = iaf;
        this.targetStorage = targetStorage;
        this.sl=sl;
    }

    
    public void startElement(String  uri,
            String  localName,
            String  qName,
            Attributes attributes) throws SAXException {
        // The text buffer and current field are reset at every start tag, so a field collects only
        // the text after its own start tag.
        tempVal = new StringBuffer();
        af = null;
        if (qName.equalsIgnoreCase("targets")) {
            String sz = attributes.getValue("count");
            if (sz != null) {
                size = Utils.StrToInt(sz);
                DebugMessage.println("Update target size:"+size);
            }
        } else if (qName.equalsIgnoreCase("target")) {
            address = new IMSAddress();
            address.addressId = attributes.getValue("addressId");
            // Integer.parseInt throws NumberFormatException when the target or completed attribute
            // is missing or not numeric, and that exception propagates out of the parse.
            address.target_count = Integer.parseInt(attributes.getValue("target"));
            address.completed= Integer.parseInt(attributes.getValue("completed"));
        } else if (qName.equalsIgnoreCase("field")) {
            String field_name = attributes.getValue("name");
            af = IMSAddressField.getAddressFieldForName(iaf, field_name);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equalsIgnoreCase("target")) {
            try {      
                this.targetStorage.insertAddress(address);
                // The count rises only after a successful insert; a failing insert is logged and
                // parsing continues with the next target.
                int step = ++count;
                if(this.sl !=null)
                    this.sl.setProgress(step, size);
            } catch (Exception e) {
                DebugMessage.println(e.getMessage(), DebugMessage.ERROR);
            }
        } else if (qName.equalsIgnoreCase("field")) {
            // Field names with no matching descriptor leave af null, so their text is dropped.
            if (af != null) {
                address.fields[af.index] = tempVal.toString().trim();
            }
        }

    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        tempVal.append(ch, start, length);
    }
    
    public int getCount() {
        return count;
    }
}
