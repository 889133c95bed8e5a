/*
 * Downloads a project's target data from the server, keeps it encrypted in the project's files,
 * and then parses it into the target database. readTarget streams the server response into
 * target.xmls and reports whether a targets element was seen. loadTargetToDB reads that file, or a
 * plain target.xml, and feeds it through a SAX handler together with the address field layout from
 * readAddressFields. finalizeUpdate then closes the TargetStorage that the constructor opened and
 * the other methods share, so it belongs after them.
 */
package ims.mobile.target;

import android.os.RemoteException;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.StringUtils;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.Utils;
import ims.mobile.common.XMLDocument;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.db.TargetStorage;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.files.ProjectFilesImpl;
import ims.mobile.files.ProjectFilesInterface;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;
import ims.mobile.synchro.XmlException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TargetXml extends XMLDocument {

    private CadasActivity pa = null;
    private String projectId = null;
    /**
     * Opened by each constructor and shared by the SAX handler in loadTargetToDB, by readTarget
     * and by finalizeUpdate, which closes it.
     */
    private TargetStorage targetStorage = null;

    /**
     * Takes the project id from the activity itself; the second constructor is for callers that
     * pass the id separately.
     */
    public TargetXml(ProjectActivity pa) throws RemoteException{
        super();
        this.pa = pa;
        this.projectId = pa.getProjectId();
        this.targetStorage = new TargetStorage(getCadasActivity(), projectId, true);
    }
    
    public TargetXml(CadasActivity pa, String projectId) throws RemoteException{
        super();
        this.pa = pa;
        this.projectId = projectId;
        this.targetStorage = new TargetStorage(getCadasActivity(), projectId, true);
    }

    public CadasActivity getCadasActivity() {
		return pa;
	}

	/**
	 * Builds the address field layout from the properties file addresses_fields.txt, with keys f0,
	 * f0.desc, f0.sequence and so on up to IMSAddress.FIELDS_COUNT - 1. Fields come back in the
	 * order given by their sequence values when those form a usable order, otherwise in file
	 * order. A missing file or a read error yields an empty array instead of an exception.
	 */
	public static IMSAddressField[] readAddressFields(ProjectFilesInterface pfisIn){
        ArrayList<IMSAddressField> addFields;
        InputStream is=null;
        InputStreamReader isr=null;
        try {
            is = pfisIn.openProjectFile("addresses_fields.txt");
            isr = new InputStreamReader(is, "utf-8");
            Properties props_adr = new Properties();
            props_adr.load(isr);

            addFields = new ArrayList<IMSAddressField>();
            String f = null;
            // Indexes with no name are skipped, so the result can be shorter than FIELDS_COUNT
            // while each field keeps its original index i.
            for (int i=0; i<IMSAddress.FIELDS_COUNT; i++){
                f = (String) props_adr.get("f"+i);
                String ident = (String) props_adr.get("f"+i+".identification");
                String pk = (String) props_adr.get("f"+i+".primarykey");
                String desc = (String) props_adr.get("f"+i+".desc");
                String type = (String) props_adr.get("f"+i+".type");
                String sequence = (String) props_adr.get("f"+i+".sequence");
                String col_name = (String) props_adr.get("f"+i+".colName");
                if (!Utils.isEmpty(f)){
                    IMSAddressField adrF = new IMSAddressField();
                    adrF.name = f;
                    // A blank description becomes null, and ident and primaryKey are true only for
                    // the exact lowercase text "true".
                    adrF.desc = (desc==null||desc.trim().equals(""))?null:desc;
                    adrF.ident = (ident==null )?false:ident.equals("true");
                    adrF.primaryKey = (pk==null )?false:pk.equals("true");
                    adrF.index = i;
                    // -1 is the default given to StrToInt and is treated below as "no sequence
                    // set".
                    adrF.sequence = Utils.StrToInt(sequence, -1);
                    adrF.colName = col_name;
                    // Two type names are deliberately not loaded and keep a null type; any other
                    // name is loaded through the class loader of pfisIn, and a class that cannot
                    // be found is logged and also leaves the type null.
                    if (StringUtils.isNotEmpty(type) && !type.equals("ims.cti.PhoneNumber") && !type.equals("cms.util.email.EmailAddress")) {
                    	try {
                    		adrF.type = pfisIn.getClass().getClassLoader().loadClass(type);
                    	} catch (ClassNotFoundException e) {
							DebugMessage.println(e.getMessage(), DebugMessage.ERROR);
							adrF.type = null;
						}
                    }
                    addFields.add(adrF);
                }
            }
            IMSAddressField[] addFieldsSeq = new IMSAddressField[addFields.size()]; 

            boolean hasNullSequence = false;

            //check duplicates sequence
            ArrayList<Integer> lS = new ArrayList<Integer>(); 
            // One field without a sequence, or two fields sharing one, drops sequencing for all
            // fields; for example sequences 0, 2, 2 stop at the second 2 with a warning.
            for (int i=0; i<addFields.size(); i++) {
                if (addFields.get(i).sequence==-1){
                    hasNullSequence = true;
                    break;//not set
                }
                if (lS.contains(addFields.get(i).sequence)){
                    hasNullSequence = true;// duplicate
                    DebugMessage.println("Duplicate sequence '"+addFields.get(i).sequence+"' for f"+addFields.get(i).index+", ignore sequence", DebugMessage.WARNING);
                    break;
                }
                lS.add(addFields.get(i).sequence);
            }

            if (!hasNullSequence ){
                try {
                    for (int i=0; i<addFields.size(); i++) {
                        // Each field is placed at its sequence value, so sequences 2, 0, 1 give
                        // the order second, third, first field; a value outside 0 to size - 1,
                        // such as 5 with three fields, throws and the catch below falls back to
                        // file order.
                        addFieldsSeq[ addFields.get(i).sequence ] = addFields.get(i);
                    }
                    IMSAddressField[] addFieldsSeq2 = new IMSAddressField[addFieldsSeq.length];
                    for (int i=0; i<addFieldsSeq2.length; i++){
                        addFieldsSeq2[i]=addFieldsSeq[i];
                    }
                    //check order validation
                    boolean isOrderOk = true;
                    for (int i=0; i<addFieldsSeq2.length; i++){
                        if (addFieldsSeq2[i]==null) {
                            isOrderOk = false;
                            break;
                        }
                    }
                    if (isOrderOk){
                        addFieldsSeq = addFieldsSeq2;
                    } else {
                        //ignore sequence
                        hasNullSequence = true;
                        DebugMessage.println("Wrong sequence order, ignore sequence", DebugMessage.WARNING);
                    }
                } catch (Exception e) {
                    DebugMessage.println(e);
                    hasNullSequence = true;
                }

            }

            // Fallback path: the fields are returned in the order they were read from the file.
            if (hasNullSequence){
                addFieldsSeq = new IMSAddressField[0];
                addFieldsSeq = addFields.toArray(addFieldsSeq);
            }

            props_adr.clear();
            return addFieldsSeq;
        } catch (FileNotFoundException e) {
            return new IMSAddressField[0];
        } catch (IOException e) {
            DebugMessage.println(e);
            return new IMSAddressField[0];
        } finally {
            // Both the stream and the reader are closed, each ignoring its own close failure.
            if (is!=null){try {is.close();} catch (IOException e){}};
            if (isr!=null){try {isr.close();} catch (IOException e){}};
        }
    }




    /**
     * Downloads synchro_target.xml for the project and saves it encrypted as target.xmls,
     * reporting status and progress through synchro.sl. Returns true when the response contains a
     * targets element; returns false when the server replies without one but sends no error or a
     * NoTargetDefException. Any other server error is thrown as a ClientMessageException.
     * Cancellation is checked before connecting, after connecting and for each received chunk.
     */
    public boolean readTarget(Synchro synchro) throws RemoteConnectException, SynchroCancelException,Exception {
        if (synchro.sl.isCancel()) throw new SynchroCancelException();
        String synchro_uid = Utils.genUID(pa);
        synchro.sl.setStatus(pa.getString(R.string.synchro_loadingTarget)+"...", synchro_uid);
        InputStream is = null;
        OutputStream os = null;
        InputStream iscrypt = null;
        HttpURLConnection connection = null;
        boolean isTargetRecord = false;
        try {
            if (!pa.checkDir(projectId)) throw new FileNotFoundException(projectId);
            // Uses https when the activity asks for a secure connection; the random nc value makes
            // every request URL different.
            URL url = new URL("http"+(pa.isSecureConn()?"s":"")+"://"+pa.getServer()+"/mobi/synchro_target.xml?"+"projectId="+projectId+"&"+EncryptAuth.urlEncodedAuth(pa.getUsername(), pa.getPassword())+"&nc="+Math.random());
            // the query carries the credentials, so only the address without it is logged
            DebugMessage.println("url:"+url.getProtocol()+"://"+url.getAuthority()+url.getPath());
            connection = synchro.prepareAndConnect(url);
            if (synchro.sl.isCancel()) throw new SynchroCancelException();
            FileContent fileContent = new FileContent(pa, projectId);
            // The response is written through the encrypting stream, so the saved file is never
            // plain text.
            os = fileContent.getFileOutputStream(null, "target.xmls");
            os = new ArchiveCryptOutputStream("CHANGE_ME_ARCHIVE_PASSWORD", os);
            is = connection.getInputStream();

            // getContentLength is -1 when the server sends no length; that value goes unchanged to
            // setDownloadProgress.
            int length = connection.getContentLength();
            byte[] buf = new byte[1024];
            int recv = 0;
            int count = 0;
            String prevS = "";
            // read returns -1 at end of stream, which ends the loop; every chunk is saved whether
            // or not it holds targets.
            while (true) {
                count = is.read(buf);
                if (count > 0) {
                    if (synchro.sl.isCancel()) throw new SynchroCancelException();
                    os.write(buf, 0, count);
                    recv += count;
                    synchro.sl.incUploadSize(count);
                    // The last 8 characters of the previous chunk are prepended, so a "<targets "
                    // split across two reads is still found; for example "...<tar" followed by
                    // "gets id=" joins to contain the full tag.
                    String bufS = prevS + new String(buf, 0, count);
                    if (bufS.toLowerCase().indexOf("<targets ")!=-1) isTargetRecord=true;
                    prevS = bufS.substring(Math.max(0, bufS.length() - 8));
                    synchro.sl.setDownloadProgress(recv, length);
                } else {
                    break;
                }
            }
            // The output is closed first so that all encrypted data is written before the same
            // file is reopened and decrypted to read the server's error reply.
            if (!isTargetRecord){
                os.close();
                iscrypt = fileContent.getFileInputStream(null, "target.xmls");
                iscrypt = new ArchiveCryptInputStream("CHANGE_ME_ARCHIVE_PASSWORD", iscrypt);
                // check Xml Exception
                    XmlException xmlExc = synchro.getXmlException(synchro.parseResponse(iscrypt,"synchro_target.xml"));
                    if (xmlExc==null){
                        //OK, no error.
                        DebugMessage.print("Nigdy nie powinno tu dojść dla serwera w wersji 4.99", DebugMessage.WARNING);
                        targetStorage.removeMain();
                        synchro.sl.setProgressFinished();
                        synchro.sl.addResult(pa.getString(R.string.synchro_loadingTarget), synchro_uid, false);
                    } else {
                        DebugMessage.println(xmlExc.code+":"+xmlExc.message);
                        // NoTargetDefException means the project has no targets; it is reported as
                        // success and the method returns false.
                        if(xmlExc.code.equalsIgnoreCase("NoTargetDefException")) {
                            targetStorage.removeMain();
                            synchro.sl.setProgressFinished();
                            synchro.sl.addResult(pa.getString(R.string.synchro_loadingTarget), synchro_uid, false);
                        } else {
                            // The server's message is preferred for the user-facing error, with
                            // the code used when no message is present.
                            if(xmlExc.message!=null) throw new ClientMessageException(xmlExc.message);
                            else throw new ClientMessageException(xmlExc.code);
                        }
                    }
            } else {// isTargetRecord==true
                targetStorage.removeMain();
                synchro.sl.setProgressFinished();
                synchro.sl.addResult(pa.getString(R.string.synchro_loadingTarget), synchro_uid, false);
            }
            return isTargetRecord;
        } catch (SynchroCancelException e) {
            throw e;
        } catch (RemoteConnectException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure is recorded as a failed result before being rethrown unchanged.
            if (e.getClass().equals(Exception.class)){
                synchro.sl.addResult(pa.getString(R.string.synchro_loadingTarget), synchro_uid, true);
                throw e;
            } else {
                synchro.sl.addResult(pa.getString(R.string.synchro_loadingTarget), synchro_uid, true);
                throw e;
            }
        } finally {
            if (is!=null){try {is.close();} catch (IOException e){}};
            if (os!=null){try {os.close();} catch (IOException e){}};
            if (iscrypt!=null){try {iscrypt.close();} catch (IOException e){}};
            // The connection is released even when the download fails or is cancelled.
            if (connection!=null) connection.disconnect();
        }
    }

    /**
     * Parses the saved target file into targetStorage through TargetSAXHandler and reports a
     * result line to the listener when one is given; listener may be null. Returns silently when
     * no target file exists.
     */
    public void loadTargetToDB(SynchroListener listener) throws Exception {
        String scroll_uid = Utils.genUID(pa);
        if (listener!=null) listener.setSmallStatus(pa.getString(R.string.synchro_updateTarget)+"...", scroll_uid);
        InputStream is = null;
        String fileName = null;
        try {
            FileContent fileContent = new FileContent(pa, projectId);
            fileName = "target.xmls";
            is = fileContent.getFileInputStream(null, "target.xmls");
            // The encrypted file written by readTarget is preferred; the plain target.xml is only
            // tried when no encrypted one can be opened.
            if (is==null) {
                fileName = "target.xml";
                is = fileContent.getFileInputStream(null, "target.xml");
            }
            if (is==null) return;
            // Only the .xmls file is wrapped for decryption, because the plain file is read as is.
            if (fileName.endsWith(".xmls"))
                is = new ArchiveCryptInputStream("CHANGE_ME_ARCHIVE_PASSWORD", is);
            IMSAddressField[] fAddress;
            // The address layout is read through the activity when it can open project files
            // itself, otherwise through a ProjectFilesImpl for this project.
            if (pa instanceof ProjectFilesInterface) { 
            	fAddress = readAddressFields((ProjectFilesInterface) pa);
            } else {
            	fAddress = readAddressFields(new ProjectFilesImpl(pa, projectId));
            }
            

            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = sp.getXMLReader();
            try {
                // External entities are switched off where the parser allows it; a parser that
                // rejects these features is used unchanged.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support switching off external entities
            }
            // The handler receives the address layout so it can map parsed address data onto the
            // fields, and writes records into the shared storage.
            TargetSAXHandler targetSAX = new TargetSAXHandler(fAddress, targetStorage, listener);
            reader.setContentHandler(targetSAX);
            InputSource source = new InputSource(is);
            reader.parse(source);
            DebugMessage.println("imported count="+targetSAX.getCount(), DebugMessage.MESSAGE);
            if (listener!=null) {
                listener.setProgressFinished();
                listener.addResult(pa.getString(R.string.synchro_updateTarget), scroll_uid, false);
            }
        } catch (Exception e) {
            DebugMessage.println(e);
            if (listener!=null) listener.addResult(pa.getString(R.string.synchro_updateTarget), scroll_uid, true );
            throw e;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }
    }
    
    /**
     * Gen statistic and clean interrupted.
     */
    public  void finalizeUpdate(boolean isTargetRecord)
            throws RemoteException {
    	DebugMessage.println("isTargetRecord="+isTargetRecord, DebugMessage.MESSAGE);
        // Interrupted data is cleaned before the recount, and the recount runs only when
        // readTarget reported targets. The storage is then closed, so this object's storage is not
        // used after this call.
        targetStorage.cleanInterrupted();
        if (isTargetRecord) targetStorage.recountTargetRecord();
        targetStorage.close();
    }

}
