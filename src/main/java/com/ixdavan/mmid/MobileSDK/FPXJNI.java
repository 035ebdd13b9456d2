package com.ixdavan.mmid.MobileSDK;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * FPXJNI is the interface to the native fingerprinting (FPX) library.
 */
class FPXJNI {


    //Load the native library
    static
    {
    	// An empty version string loads plain "gnmc_fpx"; otherwise the suffix is appended, so
    	// this loads "gnmc_fpx.3.3.3.15", which Android resolves to libgnmc_fpx.3.3.3.15.so.
    	String version = "3.3.3.15";  
    	if (version.length() != 0)
    	{
    		version = "." + version;
    	}
    	else
    	{
    		version = "";
    	}
    
    	
    	// A load failure is only logged, so the class still initializes and the first native call
    	// throws UnsatisfiedLinkError instead.
    	try
    	{
            System.loadLibrary("gnmc_fpx" + version);
    	}
    	catch (UnsatisfiedLinkError error)
    	{
    		Log.e("JNI", "WARNING: Could not load libgnmc_fpx.so");
    	}
    }

    /**
     * Seconds of decoded audio requested from the platform decoder in fingerprintMIDFileFromFile.
     */
    private final long DECODE_LENGTH_IN_SEC = 20;

    FPXJNI()
    {
    	// The status code returned by nativeInitialize is ignored.
    	nativeInitialize();
    }

    enum Decoder_Option
	{
		HYBRID,
		PLATFORM_ONLY,
		OPENCORE_ONLY
	}
	
	// 2 bytes per channel -> 1, 1 byte per channel -> 2, anything else -> 0
	private int getEncodingFromPcm(int numChannels, int bytesPerSample) 
		{  int bytesPerChannel = bytesPerSample / numChannels;  
		   int encoding = 0; 
		   if(bytesPerChannel == 2 ) 
		       {  encoding = 1;  
		       }  
		   else if ( bytesPerChannel == 1 )
		       {  encoding = 2;  
		       }  
		   return encoding;
		}

	/**
	 * Read PCM data from the indicated input stream and generate a fingerprint from it
	 * @param pcmStream		input stream containing PCM data
	 * @param sample_rate	sample rate
	 * @param channels      number of channels
	 * @param bytesPerSample bytes per sample over all channels
	 * @param callback      Callback interface used for calling back to the GNSDK caller
	 * @param config        Configuration used for creating query
	 * @return String[]     
	 *                      <ol>
	 *                      <li/>[0] - error message, if any
	 *                      <li/>[1] - response data
	 *                      </ol>
	 */
	String[] fingerprintMIDFileFromPcm(InputStream pcmStream, int sample_rate, int channels, int bytesPerSample, FPXCallback callback, GNConfig config)
	{
		// The error field belongs to the instance, so each call clears it first and overlapping
		// calls on one instance share it.
		error = null;
		
		callback.fpxDebugMsg("\n<<<<<Fingerprinting pcm file>>>>>");
					
		String response = null;
		// A null stream returns {null, null}, since error was just cleared.
		if (pcmStream != null)
		{	
			Fingerprint_info_t fpinfo = new Fingerprint_info_t();
			fpinfo.alg_name = "GNFPALG_7";
			fpinfo.alg_version = "1.1";
			fpinfo.sample_rate = sample_rate;
			fpinfo.channels = channels;
			fpinfo.encoding = getEncodingFromPcm(channels, bytesPerSample);
					
	        response = calculateFingerPrintFromStream(pcmStream, callback, config, fpinfo);
		}
		
		return new String[] {getError(), response};

	}

	

	/**
	 * Read PCM data from the indicated sample buffer and generate a fingerprint from it
	 * @param pcmBuffer		buffer containing PCM data
	 * @param callback      Callback interface used for calling back to the GNSDK caller
	 * @param config        Configuration used for creating query
	 * @return String[]     
	 *                      <ol>
	 *                      <li/>[0] - error message, if any
	 *                      <li/>[1] - response data
	 *                      </ol>
	 */
	String[] fingerprintMIDFileFromPcm(GNSampleBuffer pcmBuffer, FPXCallback callback, GNConfig config)
{
		error = null;
		
		callback.fpxDebugMsg("Reading pcm stream");
					
		byte[]	samples				= pcmBuffer.samples;
		int		bytesPerSample 		= (int) pcmBuffer.getBytesPerSample();
		int		sampleRate	 		= (int) pcmBuffer.getSampleRate();
		int		numChannels	 		= (int) pcmBuffer.getNumChannels();
		// bytesPerSample covers all channels, so 44100 Hz with 4 bytes per sample needs 20 * 44100
		// * 4 = 3,528,000 bytes.
		int		pcmBytesRequired 	= (int) (20.0D * sampleRate * bytesPerSample);
		
		
		//We need 20 seconds of audio
		if (  samples.length < pcmBytesRequired )
		{
		    error = "Not enough audio in input stream.  Need at least " + pcmBytesRequired + " bytes of pcm samples, got " + samples.length + " bytes";
	        callback.fpxDebugMsg(error);
	        return new String[] {getError(), null};
		}			

		String response = null;
		if (samples != null)
		{	
			Fingerprint_info_t fpinfo = new Fingerprint_info_t();
			fpinfo.alg_name = "GNFPALG_7";
			fpinfo.alg_version = "1.1";
			fpinfo.sample_rate = sampleRate;
			fpinfo.channels = numChannels;
			fpinfo.encoding = getEncodingFromPcm(numChannels, bytesPerSample);
					
	        response = calculateFingerPrint(samples, callback, config, fpinfo);
		}
		
		return new String[] {getError(), response};

	}



	/**
	 * Read PCM data from the indicated sample buffer and generate a stream fingerprint from it
	 * @param pcmBuffer		buffer containing PCM data
	 * @param callback      Callback interface used for calling back to the GNSDK caller
	 * @param config        Configuration used for the minimum audio length and the fingerprint algorithm
	 * @return String[]     
	 *                      <ol>
	 *                      <li/>[0] - error message, if any
	 *                      <li/>[1] - response data
	 *                      </ol>
	 */
	String[] fingerprintMIDStreamFromPcm(GNSampleBuffer pcmBuffer, FPXCallback callback, GNConfig config)
	{
		error = null;
		
		callback.fpxDebugMsg("\n<<<<<Fingerprinting pcm stream>>>>>");
					
		byte[] samples = pcmBuffer.samples;
		int flowSeconds = 15;
		
		// Values 1 to 4 give 3 seconds per block and any other number keeps 15. A missing or
		// non-numeric property makes Integer.valueOf throw NumberFormatException, which is not
		// caught here.
		switch (Integer.valueOf(config.getProperty("content.musicid.querypreference.minfingerprintblockrequired")))
		{
		case 1: flowSeconds = 3; break;
		case 2: flowSeconds = 6; break;
		case 3: flowSeconds = 9; break;
		case 4: flowSeconds = 12; break;		
		}
		
		int numChannels = (int) pcmBuffer.getNumChannels();
		int sampleRate = (int) pcmBuffer.getSampleRate();	
		int bytesPerSample = (int) pcmBuffer.getBytesPerSample();
		// The extra half second is added to the minimum, so 3 blocks at 44100 Hz and 2 bytes need
		// 9.5 * 44100 * 2 = 837,900 bytes.
		int pcmBytesRequired = (int) ((flowSeconds + 0.5) *  sampleRate * bytesPerSample);
	
		//We need the configured minimum of audio
		if (  samples.length < pcmBytesRequired )
		{
		    error = "Not enough audio in input stream.  Need at least " + pcmBytesRequired + " bytes of pcm samples, got " + samples.length + " bytes";
	        callback.fpxDebugMsg(error);
	        return new String[] {getError(), null};
		}			

		byte[] samplesToRead = null;
		// Only the first 15.5 seconds are fingerprinted, which is 1,367,100 bytes at 44100 Hz and
		// 2 bytes. Longer input is cut to a copied prefix.
		int maxPcmBytesRequired = (int) (15.5 * sampleRate * bytesPerSample);
		if (samples.length > maxPcmBytesRequired) 
		{
			samplesToRead = new byte[maxPcmBytesRequired];
			System.arraycopy(samples, 0, samplesToRead, 0, maxPcmBytesRequired);
		}			     
		else
		{
			samplesToRead = samples;
		}
		
		String response = null;
		Fingerprint_info_t fpinfo = new Fingerprint_info_t();
				
		// get algorithm from config
		fpinfo.alg_name = "GNFPALG_1";
		// Without this flag the algorithm stays GNFPALG_1. With it, a non-numeric or missing
		// quality, or any value other than 2 or 3, selects GNFPALG_10.
		if(config.getProtectedBooleanProperty("audioqualityenabled"))
		{
			int audioQuality = 4;
			try
			{
				audioQuality = Integer.valueOf(config.getProperty("audioquality"));
			}catch(NumberFormatException e)
			{
				audioQuality = 4;
			}
			switch (audioQuality)
			{
			case 2: fpinfo.alg_name = "GNFPALG_4"; break;
			case 3: fpinfo.alg_name = "GNFPALG_9"; break;
			case 4: fpinfo.alg_name = "GNFPALG_10"; break;
			default: fpinfo.alg_name = "GNFPALG_10";
			}
		}
		
		fpinfo.alg_version = "1.1";
		fpinfo.channels = numChannels;
		fpinfo.encoding = getEncodingFromPcm(numChannels, bytesPerSample);
		fpinfo.sample_rate = sampleRate;
		
		if (samplesToRead != null)
		{	
	        response = calculateFingerPrint(samplesToRead, callback, config, fpinfo);
		}
		
		return new String[] {getError(), response};

	}

	/**
	 * Measure the noise and loudness levels of the PCM samples and return them as classifier XML
	 * @param pcmBuffer		buffer containing PCM data
	 * @param callback      Callback interface used for calling back to the GNSDK caller
	 * @param config        Configuration used to decide whether unsuitable audio is rejected
	 * @return String[]     
	 *                      <ol>
	 *                      <li/>[0] - error message, if any
	 *                      <li/>[1] - response data
	 *                      </ol>
	 */
	String[] classifyMIDStreamFromPcm(GNSampleBuffer pcmBuffer, FPXCallback callback, GNConfig config)
	{
		byte[] samples = pcmBuffer.samples;
		int noiseLevel;
		int loudnessLevel;
		
		  // Locking on the class serializes these native calls across all FPXJNI instances.
		  synchronized(FPXJNI.class)
	      {
		      noiseLevel = nativeGetNoiseLevel(samples, samples.length, pcmBuffer.sampleRate, pcmBuffer.numChannels);
		      loudnessLevel = nativeGetLoudnessLevel(samples, samples.length, pcmBuffer.sampleRate, pcmBuffer.numChannels);
	      }
	
		int ceilingLevel;
		// Loudness above 999 gives ceiling 0. Otherwise ceiling = 999 - loudness, so loudness 30
		// gives 969 and a negative loudness gives more than 999.
		if (loudnessLevel > 999) // can get negatives; ignore
		{
		    ceilingLevel = 0;
		}
		else
		{
		    ceilingLevel = 999 - loudnessLevel;
		}
		
		// Unless "audioChecking" is set, reject audio whose ceiling and noise levels are both too high
		if (!config.getBooleanProperty("audioChecking") && ceilingLevel > 950 && noiseLevel > 90) 
		{
		
		     Log.e( "Unsuitable Audio", Integer.toString(ceilingLevel) + "/" + Integer.toString(noiseLevel));
		     // Only the return value carries this message; the error field is not set.
		     return new String[] {"Audio unsuitable for recognition. Please re-record.", null};
	     
		}
		else
		{
		     // Type 1001 carries the noise level and type 2001 the ceiling level.
		     String classificationXML = "<CLASSIFIER VERSION=\"" + "1.2" + "\">\n\t" +
		                              "<CLASSIFICATION TYPE=\"" + "1001" + "\" APPLY=\"True\">" + Integer.toString(noiseLevel) + "</CLASSIFICATION>\n\t" +
		                              "<CLASSIFICATION TYPE=\"" + "2001" + "\" APPLY=\"True\">" + Integer.toString(ceilingLevel) + "</CLASSIFICATION>\n  " +
		                              "</CLASSIFIER>\n  ";
		     return new String[] {null, classificationXML};			
		}		
	}



	/**
	 * Generate a fingerprint, using the indicated info, from the supplied PCM sample buffer 
	 * @param samples   byte buffer of samples
	 * @param callback  Callback interface used for calling back to the GNSDK caller

	 * @param fpinfo    required information from config needed for generating fingerprint
	 * @return			fingerprint String
	 */
	private String calculateFingerPrint(byte[] samples, FPXCallback callback, GNConfig config, Fingerprint_info_t fpinfo)
	{
		String response = null;
		
		long then = System.currentTimeMillis();
		
		// Log the library version
		String libVersion = nativeGetVersion();

		callback.fpxDebugMsg(libVersion);
		
		// nativeCreateFingerprinter stores the native fingerprinter handle in bholder.blob. After
		// a successful create, every path below must pass it to nativeDestroyFingerprinter.
		BlobHolder bholder = new BlobHolder();  
		
		// Create a fingerprint object
		if (0 != nativeCreateFingerprinter(fpinfo, bholder) )
		{
            error = "An error occurred while creating the native fingerprinter.";
            callback.fpxDebugMsg(error);
		}
		else // Existing fp object, need to destroy later
		{

		    boolean isFull = false;
			//Add samples to fingerprint object
			synchronized(FPXJNI.class)
			{
			    // A false result means the fingerprinter has not received enough audio, so one
			    // call with the whole buffer either fills it or fails.
			    isFull = nativeAddSamples(bholder.blob, samples, samples.length);
			}
			
		    if (!isFull)
            {
               // Destroy existing
               nativeDestroyFingerprinter(bholder.blob);
               error = "An error occurred while adding samples to the native fpx.";
               callback.fpxDebugMsg(error);
            }
            else
		    {
   		        // Generate fingerprint and return to caller
				BlobHolder fpBuffer = new BlobHolder();
				if (0 != nativeGetFingerprint(bholder.blob, fpBuffer) )
				{
					// Destroy existing
					nativeDestroyFingerprinter(bholder.blob);
		            error = "An error occurred while getting the fingerprint from the native fpx.";
		            callback.fpxDebugMsg(error);
				}
				else
				{
					// The fingerprint bytes are decoded with the platform default charset.
					response = new String(fpBuffer.blob);
					callback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100 );

					long now = System.currentTimeMillis();
					callback.fpxDebugMsg( "Fingerprint Time: "+(now - then));
					// Destroy existing
					nativeDestroyFingerprinter(bholder.blob);
					
				}	
		    }

		}
		
		return response;
	}

	/**
	 * Generate a fingerprint, using the indicated info, from the supplied PCM sample stream 
 	 * @param stream    byte stream of samples
	 * @param callback  Callback interface used for calling back to the GNSDK caller

	 * @param fpinfo    required information from config needed for generating fingerprint
	 * @return			fingerprint String
	 */
	private String calculateFingerPrintFromStream(InputStream stream, FPXCallback callback, GNConfig config, Fingerprint_info_t fpinfo)
	{
		String response = null;
		
		long then = System.currentTimeMillis();
		
		// Log the library version
		String libVersion = nativeGetVersion();

		callback.fpxDebugMsg(libVersion);
		
		BlobHolder bholder = new BlobHolder();  
		
		// Create a fingerprint object
		if (0 != nativeCreateFingerprinter(fpinfo, bholder) )
		{
            error = "An error occurred while creating the native fingerprinter. Please check the audio format.";
            callback.fpxDebugMsg(error);
		}
		else // Existing fp object, need to destroy later
		{

		    boolean isFull = false;
		    try
		    {
		    	// Input is fed 4096 bytes at a time until the fingerprinter reports full. A read
		    	// of 0 or -1 also ends the loop.
		    	byte[] samples = new byte[4096];
		    	int read;
		    	while((read = stream.read(samples, 0, samples.length)) > 0)
		    	{
					//Add samples to fingerprint object
	    			isFull = nativeAddSamples(bholder.blob, samples, read);
	    			if(isFull)
	    				break;
		    	}

		    }
		    catch(IOException e)
		    {
		    	error = "An error occurred while reading the input stream: " + e.getMessage();
		    }
		    
			
		    // A stream that ends early before the fingerprinter is full is reported as too little
		    // audio; an IOException keeps its read error.
		    if (!isFull)
            {
               // Destroy existing
               nativeDestroyFingerprinter(bholder.blob);
               if (error == null)
                   error = "Not enough audio in input stream.";
               callback.fpxDebugMsg(error);
            }
            else
		    {
   		        // Generate fingerprint and return to caller
				BlobHolder fpBuffer = new BlobHolder();
				if (0 != nativeGetFingerprint(bholder.blob, fpBuffer) )
				{
					// Destroy existing
					nativeDestroyFingerprinter(bholder.blob);
		            error = "An error occurred while getting the fingerprint from the native fpx.";
		            callback.fpxDebugMsg(error);
				}
				else
				{
					response = new String(fpBuffer.blob);
					callback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100 );

					long now = System.currentTimeMillis();
					callback.fpxDebugMsg( "Fingerprint Time: "+(now - then));
					// Destroy existing
					nativeDestroyFingerprinter(bholder.blob);
					
				}	
		    }

		}
		
		return response;
	}
	

	private String error;

	/**
	 * Open the indicated audio file, decode it and generate a fingerprint from it
	 * 
	 * @param inFile			audio file to be fingerprinted
	 * @param callback			Callback interface used for calling back to the GNSDK caller
	 * @param config            Configuration used for creating query
	 * @return                  String[]
	 *                          <ol>
	 *                          <li/>[0] - error message, if any
	 *                          <li/>[1] - fingerprint data
	 *                          </ol>
	 */
	String[] fingerprintMIDFileFromFile(File inFile, FPXCallback callback, GNConfig config) 
	{
		error = null;

		String response = null;
		
		String fingerprint = null;
        DECODERJNI decoder = new DECODERJNI();
		
		callback.fpxDebugMsg("\n<<<<<Decoding " + inFile.getName() + ">>>>>");

		
		if (!inFile.exists())
		{
			error = "Could not find " + inFile.getName(); 
			callback.fpxDebugMsg(error);

			return new String[] {getError(), null};
		}
		
		// The source is set before the decoder choice, so an unreadable format fails regardless of
		// the configured decoder.
		boolean result = decoder.setSource(inFile.getAbsolutePath());
		if (!result)
	    {
            error = "Unsupported file format. Please check the file.";
            callback.fpxDebugMsg(error);
            return new String[] {getError(), null};
	    }

		
		// Select the decoder from the configuration
		Decoder_Option decoder_opt = Decoder_Option.HYBRID;

		try
		{
			// A missing or non-numeric midfDecoder makes Integer.valueOf throw
			// NumberFormatException, and the catch below falls back to HYBRID.
			switch (Integer.valueOf(config.getProperty("midfDecoder")))
	        {
			case 0: decoder_opt = Decoder_Option.HYBRID; break;
			case 1: decoder_opt = Decoder_Option.PLATFORM_ONLY; break;
			case 2: decoder_opt = Decoder_Option.OPENCORE_ONLY; break;
			default: decoder_opt = Decoder_Option.HYBRID;
	        }			
		} catch (NumberFormatException e)
		{
			decoder_opt = Decoder_Option.HYBRID;
		}
			

		
		// The platform decoder needs API level 16; OpenCore handles older versions and WAV files
		if (( decoder_opt == Decoder_Option.PLATFORM_ONLY ) && (Build.VERSION.SDK_INT < 16))
		{
		    error = "Decoding not supported for this Android version: " + Build.VERSION.SDK_INT;
		    callback.fpxDebugMsg(error);
		    return new String[] {getError(), null};
		}
		else if (( decoder_opt == Decoder_Option.OPENCORE_ONLY ) || 
	             (( decoder_opt == Decoder_Option.HYBRID ) && ( Build.VERSION.SDK_INT < 16 )) ||
				  MediaType.getFileType(inFile.getAbsolutePath()) == MediaType.GNMediaFileType.SRC_WAV)
		{
			
		    fingerprint = decoder.getFingerprint();
		    if ( fingerprint == null )
    		{
                // Error code -10 from the decoder is reported as too little audio.
                if (decoder.getErrorCode() == -10)
                {
                    error = "Not enough audio in input stream.";
                }
                else 
                {
                   error = "Cannot generate fingerprint. error:" + decoder.getErrorCode();
                }
		        callback.fpxDebugMsg(error);
                return new String[] {getError(), null};
    		}
		    else
		    {
		        response = fingerprint;
		    }
		}
		// Platform decoder support ...
		else if (( decoder_opt == Decoder_Option.HYBRID ) ||
				 (( decoder_opt == Decoder_Option.PLATFORM_ONLY ) && ( Build.VERSION.SDK_INT >= 16 )))
		{
		    
    		Decoder platformDecoder = new Decoder();
    	    if(platformDecoder.sourceInit(inFile) != 0)
    	    {
    	        platformDecoder.close();
    	        error = "Audio source initialization failed.";
    	        callback.fpxDebugMsg(error);
    	        return new String[] {getError(), null};
    	    }
    	    
    		long	sampleRate	 		= platformDecoder.samplesPerSecond();
    		long	numChannels	 		= platformDecoder.numberOfChannels();
    		
    		// Evaluated in long from left to right, so 44100 Hz, 16 bits and 2 channels give 44100
    		// * 16 / 8 * 2 * 20 = 3,528,000 bytes. A zero rate, sample size or channel count makes
    		// it 0.
    		long		pcmBytesRequired 	= sampleRate * platformDecoder.sampleSizeInBits() / 8L * numChannels * DECODE_LENGTH_IN_SEC;		

    		if (pcmBytesRequired <= 0)
    		{
                platformDecoder.close();
                error = "Unable to extract file format data";
                callback.fpxDebugMsg(error);
                return new String[] {getError(), null};
    		}
    		
    		Fingerprint_info_t fpinfo = new Fingerprint_info_t();
    		fpinfo.alg_name = "GNFPALG_7";
    		fpinfo.alg_version = "1.1";
    		fpinfo.sample_rate = (int)sampleRate;
    		fpinfo.channels = (int)numChannels;
    		// The platform path always feeds 2-byte samples, which getEncodingFromPcm maps to 1.
    		fpinfo.encoding = 1;
    		BlobHolder bholder = new BlobHolder();
    		
    		if (0 != nativeCreateFingerprinter(fpinfo, bholder) )
    		{
    		    platformDecoder.close();

                // Destroy existing
                nativeDestroyFingerprinter(bholder.blob);
                error = "An error occurred while creating the native fingerprinter. Please check the audio format.";
                callback.fpxDebugMsg(error);
                return new String[] {getError(), null};
    		}
    		else // Existing fp object, need to destroy later
    		{
    		    int   blobSize = 0;
    		    long  totalDecodedSize= 0;  
    		    boolean isFull = false;
    		    error = null;
    		    int i =0;
    		    // Decode in at most five chunks until enough audio has been fed
    		    while((totalDecodedSize < pcmBytesRequired) && (i++ < 5))
    		    {
    		        byte[] array = null;
    		        ByteBuffer bb = ByteBuffer.allocate((int)pcmBytesRequired/5);
    		        blobSize = (int) platformDecoder.getData(bb, pcmBytesRequired/5);
    		        // A zero-length read stops decoding and sets an error, which the check below
    		        // keeps.
    		        if( blobSize != 0)
    		        {
    		            array = bb.array();
    		        }
    		        else
    		        {
    		            error = "Decoding failed: unknown error";
                        callback.fpxDebugMsg(error);
                        break;
    		        }
    		        
    		        if(array != null)
    		        {
    		            // The buffer is passed whole, but only its first blobSize bytes are
    		            // counted.
    		            isFull = nativeAddSamples(bholder.blob, array, blobSize);
    		            totalDecodedSize = (totalDecodedSize + blobSize);
    		            if (isFull)
    		                break;
    		        }
    		    }
    		    
    		    if (isFull)
                {
       		        // Generate fingerprint and return to caller
    				BlobHolder fpBuffer = new BlobHolder();
    				if (0 != nativeGetFingerprint(bholder.blob, fpBuffer) )
    				{
    		            error = "An error occurred while getting the fingerprint from the native fpx.";
    		            callback.fpxDebugMsg(error);
    				}
    				else
    				{
    					response = new String(fpBuffer.blob);
    				}
                }
    		    else if (error == null)
                {
                    error = "fingerprinting failed: unknown error";
                }
                    // Destroy existing
    			nativeDestroyFingerprinter(bholder.blob);
    		    platformDecoder.close();
    		}
    		
		}
		else
		{
			return new String[] {"Unknown error in fingerprinting or decoding file", null};
		}
		
		return new String[] {getError(), response};
	}


	public String getError()
	{
		return error;
	}


	/*
	 ****************************************************************************
	 * Native FPX library functions
	 ****************************************************************************
	 */	
	public native int nativeInitialize();
	
	public native int nativeCreateFingerprinter(Fingerprint_info_t fp_info, BlobHolder obj_fp);

	public native int nativeGetNoiseLevel(byte[] samples, int len, int sample_rate, int num_channels);

	public native int nativeGetLoudnessLevel(byte[] samples, int len, int sample_rate, int num_channels);

	/**
	 * obj_fp is the handle that nativeCreateFingerprinter placed in BlobHolder.blob.
	 */
	public native boolean nativeAddSamples(byte[] obj_fp, byte[] samples, int len);
	
	public native int nativeGetFingerprint(byte[] obj_fp, BlobHolder fingerprint);

	public native void nativeDestroyFingerprinter( byte[] obj_fp);

	public native String nativeGetVersion();

	public native void nativeShutdown();
	
}
