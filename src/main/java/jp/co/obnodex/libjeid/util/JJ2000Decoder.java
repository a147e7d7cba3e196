package jp.co.obnodex.libjeid.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import colorspace.ColorSpace;
import colorspace.ColorSpaceException;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public class JJ2000Decoder {

    public static DataBlkInt[] decode(byte[] buf) throws IOException {
	// default options
	String [][] pinfoDecoder = Decoder.getAllParameters();
	ParameterList defpl = new ParameterList();
	// Defaults come from the fourth column of each parameter row; rows without a default are not
	// set.
	for (int i = pinfoDecoder.length-1; i >= 0; i--) {
	    if (pinfoDecoder[i][3] != null) {
		defpl.put(pinfoDecoder[i][0], pinfoDecoder[i][3]);
	    }
	}
	// Options not set here fall back to the defaults in defpl.
	ParameterList pl = new ParameterList(defpl);

	try {
	    // Instantiate the RandomAccessIO interface to the input stream
	    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	    RandomAccessIO in = new ISRandomAccessIO(bais, buf.length, 1, buf.length);

	    // Instantiate the file format reader
	    FileFormatReader ff = new FileFormatReader(in);
	    ff.readFileFormat();
	    // A JP2 file wraps the codestream in boxes; a bare codestream is read from the current
	    // position.
	    if(ff.JP2FFUsed){
		// Seek to the first codestream
		in.seek(ff.getFirstCodeStreamPos());
	    }

	    // Instantiate header decoder and read main header
	    HeaderInfo hi = new HeaderInfo();
	    HeaderDecoder hd;
	    try {
		hd = new HeaderDecoder(in, pl, hi);

	    } catch (EOFException e) {
		// Wrapped here, then turned into an IOException by the outer catch like every other
		// failure.
		throw new Exception("Codestream too short or bad header, unable to decode.",e);
	    }

	    // Get demixed bitdepths
	    int nCompCod = hd.getNumComps();
	    DecoderSpecs decSpec = hd.getDecoderSpecs();
	    // Original bit depth per codestream component, passed to the dequantizer and inverse
	    // component transform and later checked against the colour space.
	    int[] depth = new int[nCompCod];
	    for(int i = 0; i < nCompCod; i++){
		depth[i] = hd.getOriginalBitDepth(i);
	    }

	    // Instantiate the bit stream reader
	    BitstreamReaderAgent breader =
		BitstreamReaderAgent.createInstance(in, hd, pl, decSpec,
						    false, hi);

	    // Instantiate the entropy decoder
	    EntropyDecoder entdec;
	    try{
		entdec = hd.createEntropyDecoder(breader,pl);

	    } catch (IllegalArgumentException e) {
		throw e;
	    }

	    // Instantiate the ROI de-scaler
	    ROIDeScaler roids;
	    try{
		roids = hd.createROIDeScaler(entdec,pl,decSpec);

	    } catch (IllegalArgumentException e) {
		throw e;
	    }

	    // Instantiate the dequantizer
	    Dequantizer deq;
	    try {
		deq = hd.createDequantizer(roids,depth,decSpec);
	    } catch (IllegalArgumentException e) {
		throw e;
	    }

	    // Instantiate the inverse wavelet transform
	    InverseWT invWT;
	    try {
		invWT = InverseWT.createInstance(deq,decSpec);
	    } catch (IllegalArgumentException e) {
		throw e;
	    }

	    // Check whether to reconstruct at less than full resolution
	    int res = breader.getImgRes();
	    // Reconstruct at whatever resolution level the bitstream reader settled on.
	    invWT.setImgResLevel(res);

	    // Create image converter from signed/float to fixed-point/int
	    ImgDataConverter converter = new ImgDataConverter(invWT,0);

	    //Instantiate inverse component transform module
	    InvCompTransf ictransf;
	    ictransf = new InvCompTransf(converter,decSpec,depth,pl);

	    ColorSpace colorSpace = null;
	    BlkImgDataSrc color;
	    // Each mapper wraps the previous one, so the order channel definition, resampler, palette,
	    // colour space must stay as is.
	    if(ff.JP2FFUsed){
		try{
		    colorSpace = new ColorSpace(in, hd, pl);
		    if (colorSpace == null) {
			throw new IOException("no color space");
		    }
		    // Instantiate channel definition mapper
		    BlkImgDataSrc channels =
			hd.createChannelDefinitionMapper(ictransf,
							 colorSpace);
		    // Instantiate resampler
		    BlkImgDataSrc resampled =
			hd.createResampler(channels,colorSpace);

		    // Instantiate palette-based color transformer
		    BlkImgDataSrc palettized =
			hd.createPalettizedColorSpaceMapper(resampled,
							    colorSpace);
		    // Instantiate color de-transformer
		    color =
			hd.createColorSpaceMapper(palettized,colorSpace);
		} catch (IllegalArgumentException e) {
		    throw e;
		} catch (ColorSpaceException e) {
		    throw e;
		}
	    }else {
		color = ictransf;
	    }

	    // Fall back to the component transform output when no color mapper exists
	    BlkImgDataSrc decodedImage = color;
	    if(decodedImage==null)
		decodedImage = ictransf;

	    int nComps = decodedImage.getNumComps();
	    Coord nT = decodedImage.getNumTiles(null);
	    DataBlkInt[] blk = new DataBlkInt[nComps];
	    int[] depths = new int[nComps];
	    // blk is rebuilt for every tile, so the returned blocks are those of the last tile
	    // visited.
	    for(int y = 0; y < nT.y; y++)
		for(int x = 0; x < nT.x; x++){
		    decodedImage.setTile(x,y);

		    int width = decodedImage.getImgWidth();
		    int height = decodedImage.getImgHeight();

		    // Get component data
		    int ulx = decodedImage.getImgULX();
		    int uly = decodedImage.getImgULY();
		    for(int i = 0; i < nComps; i++){
			// Get the image data
			blk[i] = new DataBlkInt(ulx,uly,width,height);
			// With no array given, the source supplies the sample array itself.
			blk[i].data = null;
			blk[i] = (DataBlkInt)decodedImage.getInternCompData(blk[i],i);
			depths[i] = decodedImage.getNomRangeBits(i);

			// Unless the output is signed, offset values into the 0-255 range. A bare codestream
			// has no colour space: its header tells the signedness.
			boolean isSigned = (colorSpace != null) ? colorSpace.isOutputSigned(0)
			    : hd.isOriginalSigned(i);
			if(!isSigned){
			    int[] data = blk[i].getDataInt();
			    // Apply offset
			    for(int j = 0; j < data.length; j++){
				// Samples are shifted by 128 and clamped: -200 becomes 0, 0 becomes 128, 127
				// becomes 255, 200 becomes 255.
				if (data[j]<-128)
				    data[j] = 0;
				else if (data[j]>127)
				    data[j] = 255;
				else data[j] += 128;
				data[j]&=0xFF;
			    }
			}
		    }
		}
	    // Only greyscale with one component or sRGB with three is accepted; any other colour space
	    // is rejected. A bare codestream is taken as sRGB with three components, else greyscale.
	    ColorSpace.CSEnum colorSpaceType = (colorSpace != null) ? colorSpace.getColorSpace()
		: (nComps == 3) ? ColorSpace.sRGB : ColorSpace.GreyScale;
	    if (ColorSpace.GreyScale.equals(colorSpaceType)) {
		if (blk.length != 1) {
		    throw new IOException("expecting 1 blk but: " + blk.length);
		}
		if (depth.length != 1) {
		    throw new IOException("expecting 1 depth but: " + depth.length);
		}
	    } else if (ColorSpace.sRGB.equals(colorSpaceType)) {
		if (blk.length != 3) {
		    throw new IOException("expecting 3 blk but: " + blk.length);
		}
		if (depth.length != 3) {
		    throw new IOException("expecting 3 depth but: " + depth.length);
		}
	    } else {
		throw new IOException("unsupported color space: " + colorSpaceType);
	    }
	    return blk;
	} catch (Exception e) {
	    throw new IOException(e);
	}
    }
}
