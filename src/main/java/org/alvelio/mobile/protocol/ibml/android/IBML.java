/*
 * Decodes one binary request from a DataInputStream into a method name and a list of Java
 * parameter values, then hands both to the subclass through parseFinished. parse reads a fixed
 * header (prolog, device type, OS type, type-support byte, length-prefixed method name), then a
 * four-byte parameter count, then that many tagged values, each decoded by parseParam with help
 * from the TypeFactory. The type-support byte from the header sets how wide the short, long,
 * float, double and date values in the same request are. Parsing stores its results in instance
 * fields (values, methodName, TypeSupport, DEVICE_TYPE, OS_TYPE), which is why parse is
 * synchronized and clears values first.
 */
package org.alvelio.mobile.protocol.ibml.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class IBML {


    public static final String version = "1.1";
    
    /**
     * Upper bound on the byte length that readUTF accepts for the method name; 8192 bytes.
     */
    public static int MAX_STRING_LENGTH = 1024 * 8;
    
    /**
     * These flags are static, so a change through setBase64 or a direct write affects every
     * instance at once.
     */
    public static boolean HTTP_HEADER = false;
    public static boolean BASE64_FLAG = true;

    public static byte TYPE_SUPPORT = 1;
    
// Protocol Type & IBML Data Type Defines
    protected static final byte PROLOG = 1;
    /**
     * Values above 127 need the byte cast; 194 is stored as -62, and so are any comparisons
     * against a read byte.
     */
    protected static final byte BML_FAULT = (byte) 194;
    protected static final byte BML_METHOD_NAME = 3;
    protected static final byte BML_METHOD_CALL = (byte) 162;
    protected static final byte BML_METHOD_RESPONSE = (byte) 178;

    /**
     * parseParam compares the header byte only against TYPE_SUPPORT_ALL, so 2, 0 or any other
     * value all take the minimum-data branches.
     */
    public static final byte TYPE_SUPPORT_ALL = 1;
    public static final byte TYPE_SUPPORT_MINIMUM = 2;

    // Device Type List
    public static final byte DEVICE_DESKTOP = 1;
    /**
     * parseMethodCall stores the incoming device and OS bytes as received, without checking them
     * against these lists.
     */
    public static final byte DEVICE_SMART = 2;
    public static final byte DEVICE_PHONE = 3;

    // OS Type List
    public static final byte OS_WIN32 = 1;
    public static final byte OS_UNIX = 2;
    public static final byte OS_LINUX = 3;
    public static final byte OS_WINCE = 4;
    public static final byte OS_WINMOBILE = 5;
    public static final byte OS_SLINUX = 6;
    public static final byte OS_PALM = 7;
    public static final byte OS_SYMBIAN = 8;
    public static final byte OS_J2ME = 9;
    public static final byte OS_EWE = 16;
    public static final byte OS_DOCOMO = 17;
    public static final byte OS_BREW = 18;
    
    // IBML Data Type Defines
    public static final byte NULL_TYPE = 1;
    public static final byte BOOLEAN_TYPE = 2;
    public static final byte SHORT_TYPE = 3; 
    public static final byte INT_TYPE = 4;
    public static final byte LONG_TYPE = 5;
    public static final byte FLOAT_TYPE = 6;
    public static final byte DOUBLE_TYPE = 7;
    public static final byte STRING_TYPE = 8;
    public static final byte DATETIME_TYPE = 9;
    public static final byte BYTE_ARRAY_TYPE = 10;
    public static final byte OBJECT_ARRAY_TYPE = 11;
    public static final byte VECTOR_TYPE = 12;
    public static final byte HASHTABLE_TYPE = 13;
    public static final byte ERROR_TYPE = 88;
    public static final byte END_TYPE = 77;

	public static int maxThreads = 100000;
    static boolean keepalive = false;

    public static boolean debug = true;
    public static char[] passphrase = "PASSPHRASE_PLACEHOLDER".toCharArray();
    /**
     * Filled by parseParams and passed to parseFinished; the same Vector object is reused and
     * emptied at the start of each parse.
     */
    Vector values = new Vector();
    String methodName;
    public byte m_version;
    public byte m_type;
    public byte prolog;
    public byte TypeSupport;
    public byte [] DIGIT_BUFF = new byte[8];

    /**
     * Threshold for readBytes: a length of 32767 or less is read into one array of that size,
     * anything larger goes through readChunkedBytes in pieces of this size.
     */
    public int BUFF_SIZE = 1024 * 32 - 1; // 32k
    public byte [] DATA_BUFF = new byte[BUFF_SIZE];

    // device & OS type info
    public boolean PHONE_SUPPORT = false;
    /**
     * Overwritten by parseMethodCall on every parse, so a value set through setDeviceType or
     * setOSType lasts only until the next request is read.
     */
    public byte DEVICE_TYPE = 0;
    public byte OS_TYPE = 0;
    
    
    // Part header/body parsing buffers
    public final byte [] PartEOH = "\r\n".getBytes();
    public int BUF_SIZE = 1024;
    public byte [] IN_BUF = new byte[BUF_SIZE];
    public byte [] EOH = "\r\n\r\n".getBytes();
    
    // By default we use DefaultTypeFactory
    private TypeFactory typeFactory = createTypeFactory();

    
    protected IBML() {
        this("org.alvelio.mobile.protocol.ibml.eve.DefaultTypeFactory");
    }
    
    // The factory name is ignored; the default factory is always used.
    protected IBML(String typeFactory) {
    }    

    /**
     * Loops on read until len bytes have been placed into a fresh array; if read throws, the stack
     * trace is printed and the array is returned with its unread tail left as zeros.
     */
    private byte[] parsePartBody(InputStream input, int len)
    {
        byte [] output = new byte[len];
        int CurCount = 0;
        
        while (CurCount < len)
        {
            int remaining = len - CurCount;
            
            try
            {
                int got = input.read(output, CurCount, remaining);
                CurCount += got;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }
        
        return output;
    }
    
    /**
     * Reads one byte at a time until the CR LF terminator, keeping the bytes in buf only when
     * retFlag is set. Returns the header text including the terminator, or null if retFlag is
     * false or the stream ended first.
     */
    private String parsePartHeader (InputStream input, boolean retFlag)
    {
        int got;
        int count = 0;
        boolean doneFlag = false;
        int eohPos = 0;
        byte [] buf = new byte[BUF_SIZE];

        while (!doneFlag)
        {
            try
            {
                got = input.read();
                
                // A return of -1 (end of stream) or a zero byte both stop the scan without setting
                // doneFlag, so the method returns null.
                if(got <= 0)
                {
                    break;
                }
                
                if (retFlag)
                {
                    buf[count] = (byte)got;
                }
                
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                break;
            }

            count ++;
            
            // eohPos counts how much of the terminator has matched so far: '\r' moves it to 1, a
            // following '\n' to 2, which equals the terminator length and ends the loop; any other
            // byte resets it to 0.
            if (got == PartEOH[eohPos] )
            {
                eohPos ++;
                
                if (eohPos == PartEOH.length)
                {
                    doneFlag = true;
                }
            }
            else
            {
                eohPos = 0;
            }
        }
        
        if (doneFlag == true && retFlag)
        {
            return new String(buf, 0, count);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Chooses the factory by class: null or DefaultTypeFactory gives a new DefaultTypeFactory, any
     * other class is instantiated reflectively. If that fails, the message is printed and the
     * method calls itself with null to fall back to the default.
     */
    private TypeFactory createTypeFactory(Class typeFactory)
    {

        TypeFactory factory = null;
        
        if (typeFactory == null || DefaultTypeFactory.class.equals(typeFactory))
        {
            factory = new DefaultTypeFactory();
        }
        else
        {
            try
            {
                factory = (TypeFactory)typeFactory.newInstance();
            } 
            catch (Exception e)
            {
                System.out.println("Unable to create configured TypeFactory '"
                    + typeFactory.getName() + "': " + e.getMessage()
                    + ": Using default");
                factory = createTypeFactory(null);
            }
        }
        
        return factory;
    }    

    private TypeFactory createTypeFactory()
    {
        return new DefaultTypeFactory();
    }
    
	/**
	 * Called once per parse, after all parameters are read, with the decoded method name and the
	 * shared values Vector.
	 */
	protected abstract void parseFinished (String name, Vector params);

	public static int getMaxThreads() {
		return maxThreads;
	}

	public static void setMaxThreads(int maxThreads) {
		IBML.maxThreads = maxThreads;
	}

	public static void setDebug(boolean val) {
		debug = val;
	}

	public static void setKeepAlive(boolean val) {
		keepalive = val;
	}

	public static boolean getKeepAlive() {
		return keepalive;
	}

	public static void setBase64(boolean val) {
		BASE64_FLAG = val;
	}

	public static boolean getBase64() {
		return BASE64_FLAG;
	}

	public boolean getPhoneSupport() {
		return PHONE_SUPPORT;
	}

	public void setPhoneSupport(boolean val) {
		PHONE_SUPPORT = val;
	}

	public byte getDeviceType() {
		return DEVICE_TYPE;
	}

	public void setDeviceType(byte val) {
		DEVICE_TYPE = val;
	}

	public byte getOSType() {
		return OS_TYPE;
	}

	public void setOSType(byte val) {
		OS_TYPE = val;
	}

	static final int NONE = 0;
	static final int RECOVERABLE = 1;
	static final int FATAL = 2;
	String errorMsg;
	int errorLevel;

	/**
	 * The order is fixed by the format: the header must be consumed first because it sets
	 * TypeSupport, which parseParams needs to pick value widths. synchronized keeps two threads
	 * from mixing their results in the shared fields.
	 */
	synchronized void parse(DataInputStream instream) throws IOException,
			IBMLPacketException {

		long now = System.currentTimeMillis();
		values.removeAllElements();

		parseMethodCall(instream);
		parseParams(instream);

		parseFinished(methodName, values);

        System.out.println("Spent " + (System.currentTimeMillis() - now) +" millis parsing.");

	}

	/**
	 * Reads a four-byte length with readInt, then that many bytes, and converts them through
	 * TypeProcessor.readUTF; a conversion error is printed and yields null.
	 */
	private String readUTF(DataInputStream instream) throws IOException {

        int len = instream.readInt();
        String result;

        // A length of 0, a negative length or one over 8192 returns null without reading any body
        // bytes.
        if(len <= 0 || len > MAX_STRING_LENGTH)
        {
            System.out.println("The length of string is 0 or invalid : " + len);
            result = null;
        }
        else
        {
            result = null;
            byte [] OutBytes = new byte[len];
            instream.readFully(OutBytes ,0, len);
            
            try
            {
                result = TypeProcessor.readUTF(OutBytes, len);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;        
	}

    /**
     * Reads four single bytes and then the method name, in that order; an IOException is printed
     * and rethrown so parse stops.
     */
    private void parseMethodCall (DataInputStream instream) throws IBMLPacketException, IOException {

		try{
		// Parse method name
		prolog = instream.readByte();

        // parse device & os type
        DEVICE_TYPE = instream.readByte();
        OS_TYPE = instream.readByte();
        TypeSupport = instream.readByte();

        methodName = readUTF(instream);
		}catch(IOException ex){ex.printStackTrace(); throw ex;}
	}


    private void parseParams(DataInputStream instream) throws IBMLPacketException, IOException {

        byte [] OutBytes = new byte[4];
        instream.readFully(OutBytes, 0, 4);

        // The count is decoded by the factory rather than by readInt, so its byte order follows
        // the factory's integer decoding, like every other length in the parameters.
        int countParams = typeFactory.createInteger(OutBytes);

		for (int i = 0; i < countParams; i++) {
			Object obj = parseParam(instream);
			values.add(obj);
		}
	}

    /**
     * Reads one tag byte and then the body that tag defines; container tags recurse into this
     * method for each element, so nesting depth follows the data. Under minimum support, for
     * example, a SHORT_TYPE tag is followed by four bytes and yields an Integer instead of a
     * Short.
     */
    private Object parseParam(DataInputStream instream) throws IBMLPacketException, IOException {

		Object result = null;

		byte obj_type = instream.readByte();

		if (obj_type == NULL_TYPE) // NULL TYPE
        {
			result = null;
		}
		else if (obj_type == BOOLEAN_TYPE) // Boolean Type
        {
			byte OutByte = instream.readByte();
            result = typeFactory.createBoolean(OutByte);
		}
		else if (obj_type == SHORT_TYPE) { // Short Type
			if (TypeSupport == TYPE_SUPPORT_ALL) { // if full-data support
                byte [] OutBytes = readBytes(instream, 2);
                result = typeFactory.createShort(OutBytes);
			}
            else { // if minimum-data support
                byte [] OutBytes = readBytes(instream, 4);
                result = typeFactory.createInteger(OutBytes);
			}
		}
		else if (obj_type == INT_TYPE) {
            byte [] OutBytes = readBytes(instream, 4);
            result = typeFactory.createInteger(OutBytes);
		}
		else if (obj_type == LONG_TYPE) {
			if (TypeSupport == TYPE_SUPPORT_ALL) { // if full-data support
                byte [] OutBytes = readBytes(instream, 8);
                result = typeFactory.createLong(OutBytes);
			}
			else { // if minimum-data support
                byte [] OutBytes = readBytes(instream , 4);
                result = typeFactory.createInteger(OutBytes);
			}
		}
		else if (obj_type == FLOAT_TYPE) {
			if (TypeSupport == TYPE_SUPPORT_ALL) { // if full-data support
                byte [] OutBytes = readBytes(instream, 4);
                result = typeFactory.createFloat(OutBytes);
			}
			else { // if minimum-data support
                // Minimum support sends float, double and date values as text: a four-byte length,
                // then that many bytes turned into a String.
                byte [] OutBytes = readBytes(instream, 4);
                int len = typeFactory.createInteger(OutBytes);

				OutBytes = readBytes(instream, len);
                result = typeFactory.createString(OutBytes);
			}
		}
		else if (obj_type == DOUBLE_TYPE) {
			if (TypeSupport == TYPE_SUPPORT_ALL) { // if full-data support
                byte [] OutBytes = readBytes(instream, 8);
				result = typeFactory.createDouble(OutBytes);
			}
			else { // if minimum-data support
                byte [] OutBytes = readBytes(instream, 4);
                int len = typeFactory.createInteger(OutBytes);

				OutBytes = readBytes(instream, len);
                result = typeFactory.createString(OutBytes);
			}
		}
		else if (obj_type == STRING_TYPE) {
            byte [] OutBytes = readBytes(instream, 4);
            int len = typeFactory.createInteger(OutBytes);

			OutBytes = readBytes(instream, len);
            result = typeFactory.createString(OutBytes);
		}
		else if (obj_type == DATETIME_TYPE) {
			if (TypeSupport == TYPE_SUPPORT_ALL) { // if full-data support
                byte [] OutBytes = readBytes(instream, 8);
                result = typeFactory.createDate(OutBytes);
			}
			else { // if minimum-data support
                byte [] OutBytes = readBytes(instream, 4);
                int len = typeFactory.createInteger(OutBytes);

				OutBytes = readBytes(instream, len);
                result = typeFactory.createString(OutBytes);
			}
		}
		else if (obj_type == BYTE_ARRAY_TYPE) {
            byte [] OutBytes = readBytes(instream, 4);
            int len = typeFactory.createInteger(OutBytes);
			// Returns the raw bytes without a factory call; a length above 32767 is read through
			// readChunkedBytes.
			result = readBytes(instream, len);
		}
		else if (obj_type == OBJECT_ARRAY_TYPE) {
            // Elements are gathered in a Vector first and then copied into an Object array of
            // exactly the count that was read.
            byte [] OutBytes = readBytes(instream, 4);
			int countObj = typeFactory.createInteger(OutBytes);

			Vector items = new Vector();

			for (int i = 0; i < countObj; i++) {
                Object obj = parseParam(instream);
				items.add(obj);
			}

			Object objList[] = new Object[items.size()];
			items.copyInto(objList);

			return objList;
		}
		else if (obj_type == VECTOR_TYPE) {
            byte [] OutBytes = readBytes(instream, 4);
			int countObj = typeFactory.createInteger(OutBytes);

			Vector objList = new Vector();
			for (int i = 0; i < countObj; i++) {
				Object obj = parseParam(instream);
				objList.add(obj);
			}

			return objList;
		}
		else if (obj_type == HASHTABLE_TYPE) {
            byte [] OutBytes = readBytes(instream, 4);
			int countObj = typeFactory.createInteger(OutBytes);
            
			Hashtable objList = new Hashtable();
			for (int i = 0; i < countObj; i++) {
				Object key = parseParam(instream);
				Object value = parseParam(instream);

				// Hashtable holds no null: an entry with a null key or value stays out
				if (key != null && value != null) objList.put(key, value);
			}

			return objList;
        }
        else if (obj_type == ERROR_TYPE) // if object is ERROR_TYPE Class
        {
            // An error value is a four-byte code, a four-byte message length and the message
            // bytes, wrapped as an IBMLError and returned like any other parameter.
            byte [] OutBytes = readBytes(instream, 4);
            int errorCode = typeFactory.createInteger(OutBytes);

            OutBytes = readBytes(instream, 4);
            int len = typeFactory.createInteger(OutBytes);

            OutBytes = readBytes(instream, len);
            String errorMessage = typeFactory.createString(OutBytes); 

    		IBMLError errorObj = new IBMLError(errorCode, errorMessage);

    		result = errorObj;
        }
		else
        {
			System.out.println("Unknown Object Type : " + obj_type);
            // Any tag not matched above, END_TYPE included, aborts the whole parse with this
            // exception.
            throw new IBMLPacketException(5, "Unknown Object Type : " + obj_type);
        }

		return result;
	}

    /**
     * Returns exactly len bytes or throws; reads that return fewer bytes than asked are looped
     * until the array is full, and a len of 0 gives an empty array. An IOException is printed and
     * rethrown.
     */
    private byte[] readBytes(DataInputStream instream, int len) throws IOException {

        byte [] OutBytes = null;
        try
        {
            // For example, a len of 40000 exceeds 32767 and is delegated, so no single 40000-byte
            // read request is issued here.
            if (len > BUFF_SIZE)
            {
                return readChunkedBytes(instream, len);
            }

            OutBytes = new byte[len];

            int ReadCount = 0;
            int remaining = len;

            while(remaining > 0)
            {
                int got = instream.read(OutBytes, ReadCount, remaining);
                
                // end of stream before len bytes: the packet is cut short
                if (got < 0)
                {
                    throw new EOFException();
                }
                
                ReadCount += got;
                remaining -= got;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        }

        return OutBytes;
    }

    /**
     * Reads len bytes in pieces of up to BUFF_SIZE into one reused chunk array and collects them
     * in a ByteArrayOutputStream. For len 40000 with full reads, this takes one 32767-byte read
     * and one 7233-byte read.
     */
    private byte[] readChunkedBytes(DataInputStream instream, int len) throws IOException {

        // Math.max keeps the chunk size at least 1 even if BUFF_SIZE has been set to zero or
        // below, so read is always asked for at least one byte.
        int chunkSize = Math.max(BUFF_SIZE, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte [] chunk = new byte[chunkSize];
        int remaining = len;

        while (remaining > 0)
        {
            // Math.min keeps the last read from taking bytes past len, which would belong to the
            // next value in the stream.
            int got = instream.read(chunk, 0, Math.min(chunkSize, remaining));

            // end of stream before len bytes: the packet is cut short
            if (got < 0)
            {
                throw new EOFException();
            }

            out.write(chunk, 0, got);
            remaining -= got;
        }

        // The result holds only the bytes actually written, which is exactly len when the loop
        // ends normally.
        return out.toByteArray();
    }
}
