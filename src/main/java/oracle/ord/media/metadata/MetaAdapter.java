/*
 * Connects database LOB arguments to MetaCore. The getMetadata overloads read an image from a BLOB
 * or BFILE and write up to three returned XML documents into caller-supplied CLOBs. The
 * putMetadata overloads parse XMP XML from a CLOB and have MetaCore write the image with that
 * metadata into an output BLOB. Each entry point returns an int code instead of throwing, with 0
 * meaning success, and reports any text through errmsg[0]; single-element arrays serve as out
 * parameters. A nested finally chain collects stream messages, publishes them and closes the
 * input, in that order, even when an earlier step fails.
 */
package oracle.ord.media.metadata;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.List;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MetaAdapter {

    /**
     * Every external entity or DTD reference in parsed XMP resolves to empty text, so the parser
     * reads nothing beyond the CLOB's own characters.
     */
    private static final EntityResolver EMPTY_ENTITY_RESOLVER = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Extracts metadata from a BLOB image. The result is the error code, or 0 when the list was
     * read and written without a throw.
     */
    public static int getMetadata(Blob iblob, String format, Clob[] exifClob,
            Clob[] xmpClob, Clob[] iptcClob, String[] errmsg) {
        // ec keeps its starting 0 unless a catch or finally step assigns a code, so 0 means no
        // failure was seen.
        int ec = 0;
        String msg = "";
        BlobInputStream is = null;

        try {
            new oracle.jdbc.OracleDriver().defaultConnection();
            is = ImgUtils.getPrivilegedInputStream(iblob);

            List<XMLDocument> mdatalist = MetaCore.getMetadata(is, format);

            // The list position selects the target CLOB: 0 goes to exifClob, 1 to xmpClob and 2 to
            // iptcClob. A list of size 2 fills EXIF and XMP and leaves the IPTC CLOB untouched,
            // and a null list writes nothing and still returns 0.
            if (null != mdatalist) {
                int size = mdatalist.size();
                if (size > 0) {
                    writeXMLDoc(exifClob[0], mdatalist.get(0));
                }
                if (size > 1) {
                    writeXMLDoc(xmpClob[0], mdatalist.get(1));
                }
                if (size > 2) {
                    writeXMLDoc(iptcClob[0], mdatalist.get(2));
                }
            }
        }
        catch (ImgException ie) {
            // ImgException carries its own code; for example, a null target CLOB reaches this
            // branch with 719 from writeXMLDoc.
            ec = ie.getErrorCode();
            if (ie.hasDBErrorMessage()) {
                msg = ie.getDBErrorMessage();
            }
        } catch (java.sql.SQLException se) {
            // A null stream means the failure happened before or while opening the input, which
            // gives 703; any later failure gives the generic 2.
            if (null == is) {
                ec = 703;
            }
            else {
                ec = 2;
            }

            msg = se.getMessage();
        } catch (Exception e) {
            if (null == is) {
                ec = 703;
            }
            else {
                ec = 2;
            }
        } catch (Error e) {
            ec = 2;
        } finally {
            try {
                // Messages the stream recorded are appended after the exception text, joined by a
                // newline. If this step itself throws, its code (599 or 2) overwrites whatever was
                // set before.
                if (is!=null && is.hasDBErrorMessage())
                {
                    if(msg.length() > 0)
                        msg += "\n";
                    msg += is.getDBErrorMessage();
                }
            } catch (Exception e1) {ec = 599;} catch (Throwable t1) {ec = 2;}
            finally {
                
                try {
                    
                    try {
                        // errmsg[0] is written only when there is text, so the caller's earlier
                        // value survives a silent success.
                        if (msg.length() > 0) {
                            errmsg[0] = msg;
                        }
                    } catch (Throwable t) {ec = 2;}
                } finally {
                    
                    try {
                        if (is != null) {
                            // Closing runs last and any throwable from it is swallowed, so it can
                            // never change the returned code.
                            ImgUtils.closePrivilegedStream(is);
                        }
                    } catch (Throwable t3) {}
                }
            }
        }

        return ec;
    }

    /**
     * Same flow as the BLOB overload, but the image is read from a BFILE.
     */
    public static int getMetadata(BFILE bfilelocator, String format,
            Clob[] exifClob, Clob[] xmpClob, Clob[] iptcClob, String[] errmsg) {
        int ec = 0;
        String msg = "";
        BfileInputStream is = null;

        try {
            new oracle.jdbc.OracleDriver().defaultConnection();
            is = ImgUtils.getPrivilegedInputStream(bfilelocator);

            List<XMLDocument> mdatalist = MetaCore.getMetadata(is, format);

            if (null != mdatalist) {
                int size = mdatalist.size();
                if (size > 0) {
                    writeXMLDoc(exifClob[0], mdatalist.get(0));
                }
                if (size > 1) {
                    writeXMLDoc(xmpClob[0], mdatalist.get(1));
                }
                if (size > 2) {
                    writeXMLDoc(iptcClob[0], mdatalist.get(2));
                }
            }
        }
        catch (ImgException ie) {
            ec = ie.getErrorCode();
            if (ie.hasDBErrorMessage()) msg = ie.getDBErrorMessage();
        }
        catch (java.sql.SQLException se) {
            if (null == is) {
                ec = 703;
            }
            else {
                ec = 2;
            }

            msg = se.getMessage();
        }
        catch (Exception e) {
            if (null == is) {
                ec = 703;
            }
            else {
                ec = 2;
            }
        }
        catch (Error e) {
            ec = 2;
        }
        catch (Throwable t) {
            // Reached only by a throwable that is neither an Exception nor an Error; it still maps
            // to 2.
            ec = 2;
        }
        finally {
            try {
                if (is!=null && is.hasDBErrorMessage()){
                    if(msg.length() > 0)
                        msg += "\n";
                    msg += is.getDBErrorMessage();
                }
            }
            catch (Exception e1) {ec = 599;}
            catch (Throwable t1) {ec = 2;}
            finally {
                
                try {
                    
                    try {
                        if (msg.length() > 0) {
                            errmsg[0] = msg;
                        }
                    } catch (Throwable t) {ec = 2;}
                } finally {
                    
                    try {
                        if (is != null) {
                            ImgUtils.closePrivilegedStream(is);
                        }
                    } catch (Throwable t3) {}
                }
            }
        }

        return ec;
    }

    /**
     * Reads an image from oblob, merges XMP parsed from xmpDataClob through MetaCore, and writes
     * the result into a stream over oblobArr[0].
     */
    public static int putMetadata(final Blob oblob, Blob[] oblobArr,
        final Clob xmpDataClob, String format, String removeDup, String[] errmsg) {
        int ec = 0;
        String msg = "";
        BlobInputStream is = null;
        ExtBlobOutputStream os = null;
        Document doc = null;

        try {
            is = ImgUtils.getPrivilegedInputStream(oblob);
            // The output stream wraps the caller's BLOB. If its constructor fails, os stays null,
            // and the catch blocks below report 710.
            os = new ExtBlobOutputStream(oblobArr[0]);

            try {
                // The parse runs inside doPrivileged with this class's permissions. Checked
                // exceptions thrown from run arrive wrapped in PrivilegedActionException.
                doc = AccessController.doPrivileged(new PrivilegedExceptionAction<Document>() {
                    public Document run() throws Exception {
                        oracle.xml.parser.v2.DOMParser dp = new oracle.xml.parser.v2.DOMParser();
                        dp.setValidationMode(1);
                        dp.setPreserveWhitespace(false);
                        // Whitespace is dropped and entities resolve to empty input before the
                        // character stream is parsed.
                        dp.setEntityResolver(EMPTY_ENTITY_RESOLVER);
                        dp.parse(xmpDataClob.getCharacterStream());

                        return dp.getDocument();
                    }
                }
                );
            } catch (PrivilegedActionException pae) {
                DebugPrinter.staticPrint(1, pae);
                // Checked parse failures are logged at level 1 and become ImgException 203, which
                // the ImgException catch returns as 203. An unchecked parse failure instead
                // reaches the Exception catch with doc still null, which also gives 203.
                throw new ImgException(203, pae);
            }

            // MetaCore receives every piece only after the input, the output and the parsed
            // document all exist.
            MetaCore.putMetadata(is, os, doc, format, removeDup);

            // The caller's array slot is replaced with the stream's BLOB only after MetaCore
            // returns normally.
            oblobArr[0] = os.getBlob();
        } 
        catch (ImgException ie) {
            ec = ie.getErrorCode();
            if (ie.hasDBErrorMessage())msg = ie.getDBErrorMessage();
        } 
        catch (java.sql.SQLException se) {
            // The first of is, os and doc still null shows which stage failed. For example, with
            // is opened but the output stream not yet built, the code is 710. Once all three
            // exist, the code is 2.
            if (null == is) {
                ec = 703;
            }
            else if (null == os) {
                ec = 710;
            } 
            else if (null == doc) {
                ec = 203;
            }
            else {
                ec = 2;
            }

            msg = se.getMessage();
        }
        catch (Exception e) {
            if (null == is) {
                ec = 703;
            }
            else if (null == os) {
                ec = 710;
            }
            else if (null == doc) {
                ec = 203;
            } 
            else {
                ec = 2;
            }
        } 
        catch (Error e) {
            ec = 2;
        } 
        finally {
            try {
                if (is != null && is.hasDBErrorMessage()) {
                    if(msg.length() > 0)
                        msg += "\n";
                    msg += is.getDBErrorMessage();
                }
                // Output-stream messages follow input-stream messages, so errmsg lists the input's
                // text first.
                if (os != null && os.hasDBErrorMessage()) {
                    if(msg.length() > 0)
                        msg += "\n";
                    msg += os.getDBErrorMessage();
                }
            }
            catch (Exception e) {ec = 599;}
            catch (Throwable t) {ec = 2;}
            finally {
                
                try {
                    
                    try {
                        if (msg.length() > 0) {
                            errmsg[0] = msg;
                        }
                    } catch (Throwable t) {ec = 2;}
                } finally {
                    
                    try {
                        if (is != null) {
                            ImgUtils.closePrivilegedStream(is);
                        }
                    } catch (Throwable t3) {}
                }
            }
        }

        return ec;
    }

    /**
     * BFILE counterpart of the BLOB putMetadata, with the same stages, codes and message handling.
     */
    public static int putMetadata(final BFILE bfilelocator, Blob[] oblobArr,
        final Clob xmpDataClob, String format, String removeDup, String[] errmsg) {
        
        int ec = 0;
        String msg = "";
        BfileInputStream is = null;
        ExtBlobOutputStream os = null;
        Document doc = null;

        try {
            is = ImgUtils.getPrivilegedInputStream(bfilelocator);
            os = new ExtBlobOutputStream(oblobArr[0]);

            try {
                doc = AccessController.doPrivileged(new PrivilegedExceptionAction<Document>() {
                    public Document run() throws Exception {
                        oracle.xml.parser.v2.DOMParser dp = new oracle.xml.parser.v2.DOMParser();
                        dp.setValidationMode(1);
                        dp.setPreserveWhitespace(false);
                        dp.setEntityResolver(EMPTY_ENTITY_RESOLVER);
                        dp.parse(xmpDataClob.getCharacterStream());

                        return dp.getDocument();
                    }
                }
                );
            } catch (PrivilegedActionException pae) {
                DebugPrinter.staticPrint(1, pae);
                throw new ImgException(203, pae);
            }

            MetaCore.putMetadata(is, os, doc, format, removeDup);

            oblobArr[0] = os.getBlob();
        }
        catch (ImgException ie) {
            ec = ie.getErrorCode();
            if (ie.hasDBErrorMessage()) msg = ie.getDBErrorMessage();
        }
        catch (java.sql.SQLException se) {
            if (null == is) {
                ec = 703;
            }
            else if (null == os) {
                ec = 710;
            }
            else if (null == doc) {
                ec = 203;
            }
            else {
                ec = 2;
            }

            msg = se.getMessage();
        }
        catch (Exception e) {
            if (null == is) {
                ec = 703;
            }
            else if (null == os) {
                ec = 710;
            }
            else if (null == doc) {
                ec = 203;
            }
            else {
                ec = 2;
            }
        }
        catch (Error e) {
            ec = 2;
        }
        finally {
            try {
                if (is != null && is.hasDBErrorMessage()) {
                    if(msg.length() > 0)
                        msg += "\n";
                    msg += is.getDBErrorMessage();
                }
                if (os != null && os.hasDBErrorMessage()) {
                    if(msg.length() > 0)
                        msg += "\n";
                    msg += os.getDBErrorMessage();
                }
            }
            catch (Exception e) {ec = 599;}
            catch (Throwable t) {ec = 2;}
            finally {
                
                try {
                    
                    try {
                        if (msg.length() > 0) {
                            errmsg[0] = msg;
                        }
                    } catch (Throwable t) {ec = 2;}
                } finally {
                    
                    try {
                        if (is != null) {
                            ImgUtils.closePrivilegedStream(is);
                        }
                    } catch (Throwable t3) {}
                }
            }
        }

        return ec;
    }

    

    /**
     * Replaces a CLOB's content with the printed XML document. Either argument being null throws
     * ImgException 719 before the CLOB is touched.
     */
    private static void writeXMLDoc(Clob xmlClob, XMLDocument xmlDoc) throws SQLException, IOException, ImgException
    {
         if (xmlClob == null) {
                throw new ImgException(719, "clob is null when trying to write xml document");
         }
         
         if (xmlDoc == null) {
                throw new ImgException(719, "xml document is null when trying to write xml document");
         }
        
          // Truncating first means a shorter new document leaves no trailing characters from
          // longer earlier content.
          xmlClob.truncate(0);
          // CLOB positions start at 1, so writing begins at the first character.
          Writer xmlWriter = xmlClob.setCharacterStream(1L);
          try {
              xmlDoc.print(xmlWriter);
          } finally {
              // Closing the writer flushes the printed text into the CLOB, and releases it when
              // printing fails too.
              xmlWriter.close();
          }

    }
    
       
}
