package cz.dorvezo.libsoftphone.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;

import java.util.ArrayList;

/**
 * Set of heuristics for choosing video codecs.
 */
class CodecSelector {
	private static final Log LOG = new Log(CodecSelector.class);

	// Codecs that are skipped when choosing a candidate.
	private static final String CODEC_BLACKLIST[] = new String[]{"OMX.IMG.MSVDX.Decoder.VP8"};

	private CodecSelector() {
	}

	/**
	 * Gets best encoder for given mime type.
	 *
	 * @param mimeType desired codec
	 * @return encoder for the mime type, null if encoder is not available
	 */
	static MediaCodecInfo getEncoder(String mimeType) {
		return getCodec(mimeType, true);
	}

	/**
	 * Gets best decoder for given mime type.
	 *
	 * @param mimeType desired codec
	 * @return decoder for the mime type, null if decoder is not available
	 */
	static MediaCodecInfo getDecoder(String mimeType) {
		return getCodec(mimeType, false);
	}

	/**
	 * @param mimeType filter
	 * @param wantEncoder should return encoder
	 * @return codec capable of mimetype and direction (encoder/decoder), null if none is available
	 */
	private static MediaCodecInfo getCodec(String mimeType, boolean wantEncoder) {
		// Surface format filtering runs before the hw/sw split, so neither list holds an encoder
		// without COLOR_FormatSurface.
		final ArrayList<MediaCodecInfo> candidates = getByMime(mimeType, wantEncoder);

		// we have to make sure the codec supports appropriate native color formats
		if (wantEncoder)
			filterCorrectColorFormats(candidates, mimeType);

		final ArrayList<MediaCodecInfo> hwCandidates = new ArrayList<>();
		final ArrayList<MediaCodecInfo> swCandidates = new ArrayList<>();
		sortCandidates(candidates, hwCandidates, swCandidates);

		MediaCodecInfo bestCandidate = getViableCandidate(hwCandidates);
		if (bestCandidate == null) {
			LOG.warning("There are no viable hw codec candidates -> using sw candidate");
			bestCandidate = getViableCandidate(swCandidates);
			if (bestCandidate == null) {
				LOG.error("There are no viable codec candidates whatsoever!");
				// Last resort: the first remaining candidate, even a blacklisted one. Null only
				// when nothing matched the mime type (or, for encoders, the surface format).
				bestCandidate = candidates.isEmpty() ? null : candidates.get(0);
			}
		}

		LOG.info("Selected "+(wantEncoder ? "encoder" : "decoder")+" codec: "+(bestCandidate != null ? bestCandidate.getName() : "null"));
		return bestCandidate;
	}

	private static ArrayList<MediaCodecInfo> getByMime(String mimeType, boolean wantEncoder) {
		final ArrayList<MediaCodecInfo> candidates = new ArrayList<>();
		// REGULAR_CODECS lists only codecs for regular, non-tunneled and non-secure use.
		final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		final MediaCodecInfo[] mediaCodecInfos = codecList.getCodecInfos();
		for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
			if (mediaCodecInfo.isEncoder() != wantEncoder)
				continue;

			// Types are compared case-insensitively.
			for (String type : mediaCodecInfo.getSupportedTypes())
				if (mimeType.equalsIgnoreCase(type))
					candidates.add(mediaCodecInfo);
		}
		return candidates;
	}

	private static void filterCorrectColorFormats(ArrayList<MediaCodecInfo> candidates, String mimeType) {
		// we have to make sure the codec supports COLOR_FormatSurface
		for (int i = candidates.size()-1; i >= 0; i--) {
			final MediaCodecInfo candidate = candidates.get(i);
			final MediaCodecInfo.CodecCapabilities capabilities = candidate.getCapabilitiesForType(mimeType);
			if (!CollectionUtil.contains(
							capabilities.colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
				candidates.remove(i);
		}
	}

	private static boolean isSoftware(MediaCodecInfo candidate) {
		// Hardware versus software is guessed from the name alone.
		return candidate.getName().startsWith("OMX.google") || candidate.getName().contains(".sw.");
	}

	private static void sortCandidates(ArrayList<MediaCodecInfo> candidates, ArrayList<MediaCodecInfo> hwCandidates, ArrayList<MediaCodecInfo> swCandidates) {
		for (MediaCodecInfo candidate : candidates)
			// software codecs are recognized by their name
			if (isSoftware(candidate)) {
				swCandidates.add(candidate);
			} else {
				hwCandidates.add(candidate);
			}
	}

	private static boolean isBlacklisted(MediaCodecInfo candidate) {
		if (CollectionUtil.contains(CODEC_BLACKLIST, candidate.getName()))
			return true;
		return false;
	}

	/**
	 * Keeps list order: the first codec not on CODEC_BLACKLIST wins.
	 */
	private static MediaCodecInfo getViableCandidate(ArrayList<MediaCodecInfo> hwCandidates) {
		for (MediaCodecInfo candidate : hwCandidates) {
			if (isBlacklisted(candidate)) {
				LOG.warning("Skipping codec: "+candidate.getName()+" because it is blacklisted!");
			} else {
				return candidate;
			}
		}
		return null;
	}
}
