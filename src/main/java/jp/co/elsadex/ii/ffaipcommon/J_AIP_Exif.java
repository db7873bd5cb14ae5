/*
 * Holds one image's metadata as typed wrapper objects: camera and image identity values, Exif
 * shooting parameters, two thumbnail values and one extra boolean flag. Each wrapper field has a
 * matching setter and getter, and both sides copy. A setter stores a new wrapper built from its
 * argument, and a getter returns a new wrapper built from the field, so the caller and this object
 * never hold the same top-level wrapper instance. Null passes through unchanged in both
 * directions. The constructor fills every wrapper field with a default instance, so on a fresh
 * object every getter returns non-null until a setter is given null.
 */
package jp.co.elsadex.ii.ffaipcommon;

/**
 * No setter reads, checks or changes any other field, so values can be set in any order. The
 * object carries no cross-field rules, such as image size against orientation.
 */
public class J_AIP_Exif {
	// カメラ
	private J_AIP_ExifUnsignedInt				m_imageWidth;
	/**
	 * Camera-group field; m_imageWidth above belongs to the same group. Text values here use
	 * J_AIP_ExifChar, while width, length and orientation use J_AIP_ExifUnsignedInt.
	 */
	private J_AIP_ExifUnsignedInt				m_imageLength;
	private J_AIP_ExifChar						m_imageDescription;
	private J_AIP_ExifChar						m_make;
	private J_AIP_ExifChar						m_model;
	private J_AIP_ExifChar						m_software;
	private J_AIP_ExifUnsignedInt				m_orientation;

	// Exif
	private J_AIP_ExifChar_DATETIME				m_dateTime;
	/**
	 * Exif-group fields. Timestamps use J_AIP_ExifChar_DATETIME and their fractional parts use
	 * J_AIP_ExifChar_SUBSECTIME. Shutter speed, brightness and exposure bias use the signed
	 * J_AIP_ExifSRational, while the other ratio values use J_AIP_ExifRational.
	 */
	private J_AIP_ExifRational					m_exposureTime;
	private J_AIP_ExifRational					m_fNumber;
	private J_AIP_ExifUnsignedInt				m_photographicSensitivity;
	private J_AIP_ExifChar_DATETIME				m_dateTimeOriginal;
	private J_AIP_ExifChar_DATETIME				m_dateTimeDigitized;
	private J_AIP_ExifSRational					m_shutterSpeedValue;
	private J_AIP_ExifRational					m_apertureValue;
	private J_AIP_ExifSRational					m_brightnessValue;
	private J_AIP_ExifSRational					m_exposureBiasValue;
	private J_AIP_ExifRational					m_maxApertureValue;
	private J_AIP_ExifRational					m_subjectDistance;
	private J_AIP_ExifUnsignedInt				m_meteringMode;
	private J_AIP_ExifUnsignedInt				m_lightSource;
	private J_AIP_ExifUnsignedInt				m_flash;
	private J_AIP_ExifRational					m_focalLength;
	/**
	 * The only field of its own wrapper type; its setter and getter copy it through the
	 * J_AIP_ExifSubjectArea constructor that takes an instance.
	 */
	private J_AIP_ExifSubjectArea				m_subjectArea;
	/**
	 * Maker note and user comment are kept as J_AIP_ExifByteArray wrappers rather than text, and
	 * are copied like every other wrapper field.
	 */
	private J_AIP_ExifByteArray					m_makerNote;
	private J_AIP_ExifByteArray					m_userComment;
	private J_AIP_ExifChar_SUBSECTIME			m_subSecTime;
	private J_AIP_ExifChar_SUBSECTIME			m_subSecTimeOriginal;
	private J_AIP_ExifChar_SUBSECTIME			m_subSecTimeDigitized;
	private J_AIP_ExifRational					m_focalPlaneXResolution;
	private J_AIP_ExifRational					m_focalPlaneYResolution;
	private J_AIP_ExifUnsignedInt				m_focalPlaneResolutionUnit;
	private J_AIP_ExifUnsignedInt				m_customRendered;
	private J_AIP_ExifUnsignedInt				m_exposureMode;
	private J_AIP_ExifUnsignedInt				m_whiteBalance;
	private J_AIP_ExifRational					m_digitalZoomRatio;
	private J_AIP_ExifUnsignedInt				m_focalLengthIn35mmFilm;
	private J_AIP_ExifUnsignedInt				m_sceneCaptureType;
	private J_AIP_ExifUnsignedInt				m_contrast;

	// サムネイル
	private J_AIP_ExifUnsignedInt				m_thumb_Orientation;
	/**
	 * Thumbnail-group fields, kept apart from the main m_orientation. Setting the main orientation
	 * never changes m_thumb_Orientation, and setting the thumbnail one never changes the main one.
	 */
	private J_AIP_ExifUnsignedInt				m_thumb_YCbCrPositioning;
	
	// 独自
	private boolean m_isFcd;

	/**
	 * Gives every wrapper field a default-constructed instance instead of leaving it null; m_isFcd
	 * is not assigned and keeps the Java default false. For example, new J_AIP_Exif().getMake()
	 * returns a non-null J_AIP_ExifChar, and getIsFcd() returns false.
	 */
	public J_AIP_Exif() {
		m_imageWidth = new J_AIP_ExifUnsignedInt();
		m_imageLength = new J_AIP_ExifUnsignedInt();
		m_imageDescription = new J_AIP_ExifChar();
		m_make = new J_AIP_ExifChar();
		m_model = new J_AIP_ExifChar();
		m_software = new J_AIP_ExifChar();
		m_orientation = new J_AIP_ExifUnsignedInt();
		m_dateTime = new J_AIP_ExifChar_DATETIME();
		m_exposureTime = new J_AIP_ExifRational();
		m_fNumber = new J_AIP_ExifRational();
		m_photographicSensitivity = new J_AIP_ExifUnsignedInt();
		m_dateTimeOriginal = new J_AIP_ExifChar_DATETIME();
		m_dateTimeDigitized = new J_AIP_ExifChar_DATETIME();
		m_shutterSpeedValue = new J_AIP_ExifSRational();
		m_apertureValue = new J_AIP_ExifRational();
		m_brightnessValue = new J_AIP_ExifSRational();
		m_exposureBiasValue = new J_AIP_ExifSRational();
		m_maxApertureValue = new J_AIP_ExifRational();
		m_subjectDistance = new J_AIP_ExifRational();
		m_meteringMode = new J_AIP_ExifUnsignedInt();
		m_lightSource = new J_AIP_ExifUnsignedInt();
		m_flash = new J_AIP_ExifUnsignedInt();
		m_focalLength = new J_AIP_ExifRational();
		m_subjectArea = new J_AIP_ExifSubjectArea();
		m_makerNote = new J_AIP_ExifByteArray();
		m_userComment = new J_AIP_ExifByteArray();
		m_subSecTime = new J_AIP_ExifChar_SUBSECTIME();
		m_subSecTimeOriginal = new J_AIP_ExifChar_SUBSECTIME();
		m_subSecTimeDigitized = new J_AIP_ExifChar_SUBSECTIME();
		m_focalPlaneXResolution = new J_AIP_ExifRational();
		m_focalPlaneYResolution = new J_AIP_ExifRational();
		m_focalPlaneResolutionUnit = new J_AIP_ExifUnsignedInt();
		m_customRendered = new J_AIP_ExifUnsignedInt();
		m_exposureMode = new J_AIP_ExifUnsignedInt();
		m_whiteBalance = new J_AIP_ExifUnsignedInt();
		m_digitalZoomRatio = new J_AIP_ExifRational();
		m_focalLengthIn35mmFilm = new J_AIP_ExifUnsignedInt();
		m_sceneCaptureType = new J_AIP_ExifUnsignedInt();
		m_contrast = new J_AIP_ExifUnsignedInt();
		
		// The two thumbnail fields are filled the same way, so their getters also return non-null
		// on a fresh object.
		m_thumb_Orientation = new J_AIP_ExifUnsignedInt();
		m_thumb_YCbCrPositioning = new J_AIP_ExifUnsignedInt();
	}

	/**
	 * Every setter below follows this pattern: null is stored as null, and anything else is
	 * replaced by a new wrapper built from NewVal. Trace: setImageWidth(w) stores w2 = new
	 * J_AIP_ExifUnsignedInt(w), so the field refers to w2 and not to w. setImageWidth(null) clears
	 * the field, after which getImageWidth() returns null.
	 */
	public void setImageWidth(J_AIP_ExifUnsignedInt NewVal) {
		m_imageWidth = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	/**
	 * Every getter below returns null when the field is null and otherwise a new wrapper built
	 * from the stored one. Two calls in a row therefore return two distinct objects, and
	 * reassigning a returned reference does not affect the stored value.
	 */
	public J_AIP_ExifUnsignedInt getImageWidth() {
		return m_imageWidth == null ? null : new J_AIP_ExifUnsignedInt(m_imageWidth);
	}
	public void setImageLength(J_AIP_ExifUnsignedInt NewVal) {
        m_imageLength = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	public J_AIP_ExifUnsignedInt getImageLength() {
		return m_imageLength == null ? null : new J_AIP_ExifUnsignedInt(m_imageLength);
	}
	public void setImageDescription(J_AIP_ExifChar NewVal) {
        m_imageDescription = NewVal == null ? null : new J_AIP_ExifChar(NewVal);
	}

	public J_AIP_ExifChar getImageDescription() {
		return m_imageDescription == null ? null : new J_AIP_ExifChar(m_imageDescription);
	}
	public void setMake(J_AIP_ExifChar NewVal) {
        m_make = NewVal == null ? null : new J_AIP_ExifChar(NewVal);
	}

	public J_AIP_ExifChar getMake() {
		return m_make == null ? null : new J_AIP_ExifChar(m_make);
		}
	public void setModel(J_AIP_ExifChar NewVal) {
        m_model = NewVal == null ? null : new J_AIP_ExifChar(NewVal);
	}

	public J_AIP_ExifChar getModel() {
		return m_model == null ? null : new J_AIP_ExifChar(m_model);
	}
	public void setSoftware(J_AIP_ExifChar NewVal) {
        m_software = NewVal == null ? null :  new J_AIP_ExifChar(NewVal);
	}

	public J_AIP_ExifChar getSoftware() {
		return m_software == null ? null : new J_AIP_ExifChar(m_software);
	}
	public void setOrientation(J_AIP_ExifUnsignedInt NewVal) {
        m_orientation = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	public J_AIP_ExifUnsignedInt getOrientation() {
		return m_orientation == null ? null : new J_AIP_ExifUnsignedInt(m_orientation);
		}
	/**
	 * Uses the J_AIP_ExifChar_DATETIME copy constructor, so the stored object keeps that specific
	 * type rather than a general J_AIP_ExifChar.
	 */
	public void setDateTime(J_AIP_ExifChar_DATETIME NewVal) {
        m_dateTime = NewVal == null ? null : new J_AIP_ExifChar_DATETIME(NewVal);
	}

	public J_AIP_ExifChar_DATETIME getDateTime() {
		return m_dateTime == null ? null : new J_AIP_ExifChar_DATETIME(m_dateTime);
		}
	public void setExposureTime(J_AIP_ExifRational NewVal) {
        m_exposureTime = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
	}

	public J_AIP_ExifRational getExposureTime() {
		return m_exposureTime == null ? null : new J_AIP_ExifRational(m_exposureTime);
		}
	public void setFNumber(J_AIP_ExifRational NewVal) {
        m_fNumber = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
	}

	public J_AIP_ExifRational getFNumber() {
		return m_fNumber == null ? null : new J_AIP_ExifRational(m_fNumber);
		}
	public void setPhotographicSensitivity(J_AIP_ExifUnsignedInt NewVal) {
        m_photographicSensitivity = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	public J_AIP_ExifUnsignedInt getPhotographicSensitivity() {
		return m_photographicSensitivity == null ? null : new J_AIP_ExifUnsignedInt(m_photographicSensitivity);
		}
	public void setDateTimeOriginal(J_AIP_ExifChar_DATETIME NewVal) {
        m_dateTimeOriginal = NewVal == null ? null : new J_AIP_ExifChar_DATETIME(NewVal);
	}

	public J_AIP_ExifChar_DATETIME getDateTimeOriginal() {
		return m_dateTimeOriginal == null ? null : new J_AIP_ExifChar_DATETIME(m_dateTimeOriginal);
		}
	public void setDateTimeDigitized(J_AIP_ExifChar_DATETIME NewVal) {
        m_dateTimeDigitized = NewVal == null ? null : new J_AIP_ExifChar_DATETIME(NewVal);
	}

	public J_AIP_ExifChar_DATETIME getDateTimeDigitized() {
		return m_dateTimeDigitized == null ? null : new J_AIP_ExifChar_DATETIME(m_dateTimeDigitized);
		}
	/**
	 * The shutter speed is stored as a signed rational, unlike exposure time, which uses the
	 * unsigned J_AIP_ExifRational.
	 */
	public void setShutterSpeedValue(J_AIP_ExifSRational NewVal) {
        m_shutterSpeedValue = NewVal == null ? null : new J_AIP_ExifSRational(NewVal);
	}

	public J_AIP_ExifSRational getShutterSpeedValue() {
		return m_shutterSpeedValue == null ? null : new J_AIP_ExifSRational(m_shutterSpeedValue);
		}
	public void setApertureValue(J_AIP_ExifRational NewVal) {
        m_apertureValue = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
	}

	public J_AIP_ExifRational getApertureValue() {
		return m_apertureValue == null ? null : new J_AIP_ExifRational(m_apertureValue);
		}
	public void setBrightnessValue(J_AIP_ExifSRational NewVal) {
        m_brightnessValue = NewVal == null ? null : new J_AIP_ExifSRational(NewVal);
	}

	public J_AIP_ExifSRational getBrightnessValue() {
		return m_brightnessValue == null ? null : new J_AIP_ExifSRational(m_brightnessValue);
		}
	/**
	 * Exposure bias is also signed, so the stored wrapper type is J_AIP_ExifSRational and not the
	 * J_AIP_ExifRational used by aperture values.
	 */
	public void setExposureBiasValue(J_AIP_ExifSRational NewVal) {
        m_exposureBiasValue = NewVal == null ? null : new J_AIP_ExifSRational(NewVal);
	}

	public J_AIP_ExifSRational getExposureBiasValue() {
		return m_exposureBiasValue == null ? null : new J_AIP_ExifSRational(m_exposureBiasValue);
		}
	public void setMaxApertureValue(J_AIP_ExifRational NewVal) {
        m_maxApertureValue = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
	}

	public J_AIP_ExifRational getMaxApertureValue() {
		return m_maxApertureValue == null ? null : new J_AIP_ExifRational(m_maxApertureValue);
		}
	public void setSubjectDistance(J_AIP_ExifRational NewVal) {
        m_subjectDistance = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
	}

	public J_AIP_ExifRational getSubjectDistance() {
		return m_subjectDistance == null ? null : new J_AIP_ExifRational(m_subjectDistance);
		}
	public void setMeteringMode(J_AIP_ExifUnsignedInt NewVal) {
		m_meteringMode = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	public J_AIP_ExifUnsignedInt getMeteringMode() {
		return m_meteringMode == null ? null : new J_AIP_ExifUnsignedInt(m_meteringMode);
		}
	public void setLightSource(J_AIP_ExifUnsignedInt NewVal) {
		m_lightSource = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	public J_AIP_ExifUnsignedInt getLightSource() {
		return m_lightSource == null ? null : new J_AIP_ExifUnsignedInt(m_lightSource);
		}
	public void setFlash(J_AIP_ExifUnsignedInt NewVal) {
		m_flash = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
	}

	public J_AIP_ExifUnsignedInt getFlash() {
		return m_flash == null ? null : new J_AIP_ExifUnsignedInt(m_flash);
		}
	public void setFocalLength(J_AIP_ExifRational NewVal) {
		m_focalLength = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
		}

	public J_AIP_ExifRational getFocalLength() {
		return m_focalLength == null ? null : new J_AIP_ExifRational(m_focalLength);
		}
	/**
	 * Same null-or-copy rule as the other setters, applied to the subject area wrapper.
	 */
	public void setSubjectArea(J_AIP_ExifSubjectArea NewVal) {
	    m_subjectArea = NewVal == null ? null : new J_AIP_ExifSubjectArea(NewVal);
	}

	public J_AIP_ExifSubjectArea getSubjectArea() {
		return m_subjectArea == null ? null : new J_AIP_ExifSubjectArea(m_subjectArea);
		}
	/**
	 * Passing null clears the maker note; afterwards getMakerNote() returns null rather than an
	 * empty J_AIP_ExifByteArray.
	 */
	public void setMakerNote(J_AIP_ExifByteArray NewVal) {
		m_makerNote = NewVal == null ? null : new J_AIP_ExifByteArray(NewVal);
	}

	public J_AIP_ExifByteArray getMakerNote() {
		return m_makerNote == null ? null : new J_AIP_ExifByteArray(m_makerNote);
		}
	/**
	 * The user comment is held as raw bytes in a J_AIP_ExifByteArray and is copied into a new
	 * wrapper on the way in.
	 */
	public void setUserComment(J_AIP_ExifByteArray NewVal) {
		m_userComment = NewVal == null ? null : new J_AIP_ExifByteArray(NewVal);
		}

	public J_AIP_ExifByteArray getUserComment() {
		return m_userComment == null ? null : new J_AIP_ExifByteArray(m_userComment);
		}
	/**
	 * The sub-second field for the general timestamp is separate from m_dateTime. The two are set
	 * independently and no setter keeps them consistent.
	 */
	public void setSubSecTime(J_AIP_ExifChar_SUBSECTIME NewVal) {
		m_subSecTime = NewVal == null ? null : new J_AIP_ExifChar_SUBSECTIME(NewVal);
		}

	public J_AIP_ExifChar_SUBSECTIME getSubSecTime() {
		return m_subSecTime == null ? null : new J_AIP_ExifChar_SUBSECTIME(m_subSecTime);
		}
	/**
	 * Pairs with m_dateTimeOriginal only by convention; setting one does not touch the other.
	 */
	public void setSubSecTimeOriginal(J_AIP_ExifChar_SUBSECTIME NewVal) {
		m_subSecTimeOriginal = NewVal == null ? null : new J_AIP_ExifChar_SUBSECTIME(NewVal);
		}

	public J_AIP_ExifChar_SUBSECTIME getSubSecTimeOriginal() {
		return m_subSecTimeOriginal == null ? null : new J_AIP_ExifChar_SUBSECTIME(m_subSecTimeOriginal);
		}
	public void setSubSecTimeDigitized(J_AIP_ExifChar_SUBSECTIME NewVal) {
		m_subSecTimeDigitized = NewVal == null ? null : new J_AIP_ExifChar_SUBSECTIME(NewVal);
		}

	public J_AIP_ExifChar_SUBSECTIME getSubSecTimeDigitized() {
		return m_subSecTimeDigitized == null ? null : new J_AIP_ExifChar_SUBSECTIME(m_subSecTimeDigitized);
		}
	/**
	 * X and Y focal plane resolutions are separate fields. The unit stored through
	 * setFocalPlaneResolutionUnit is held apart from both, and no setter links the three.
	 */
	public void setFocalPlaneXResolution(J_AIP_ExifRational NewVal) {
		m_focalPlaneXResolution = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
		}

	public J_AIP_ExifRational getFocalPlaneXResolution() {
		return m_focalPlaneXResolution == null ? null : new J_AIP_ExifRational(m_focalPlaneXResolution);
		}
	public void setFocalPlaneYResolution(J_AIP_ExifRational NewVal) {
		m_focalPlaneYResolution = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
		}

	public J_AIP_ExifRational getFocalPlaneYResolution() {
		return m_focalPlaneYResolution == null ? null : new J_AIP_ExifRational(m_focalPlaneYResolution);
		}
	public void setFocalPlaneResolutionUnit(J_AIP_ExifUnsignedInt NewVal) {
		m_focalPlaneResolutionUnit = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getFocalPlaneResolutionUnit() {
		return m_focalPlaneResolutionUnit == null ? null : new J_AIP_ExifUnsignedInt(m_focalPlaneResolutionUnit);
		}
	public void setCustomRendered(J_AIP_ExifUnsignedInt NewVal) {
		m_customRendered = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getCustomRendered() {
		return m_customRendered == null ? null : new J_AIP_ExifUnsignedInt(m_customRendered);
		}
	public void setExposureMode(J_AIP_ExifUnsignedInt NewVal) {
		m_exposureMode = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getExposureMode() {
		return m_exposureMode == null ? null : new J_AIP_ExifUnsignedInt(m_exposureMode);
		}
	public void setWhiteBalance(J_AIP_ExifUnsignedInt NewVal) {
		m_whiteBalance = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getWhiteBalance() {
		return m_whiteBalance == null ? null : new J_AIP_ExifUnsignedInt(m_whiteBalance);
		}
	/**
	 * Digital zoom ratio is stored as an unsigned rational, like focal length.
	 */
	public void setDigitalZoomRatio(J_AIP_ExifRational NewVal) {
		m_digitalZoomRatio = NewVal == null ? null : new J_AIP_ExifRational(NewVal);
		}

	public J_AIP_ExifRational getDigitalZoomRatio() {
		return m_digitalZoomRatio == null ? null : new J_AIP_ExifRational(m_digitalZoomRatio);
		}
	/**
	 * The 35mm-equivalent focal length uses J_AIP_ExifUnsignedInt, unlike m_focalLength, which is
	 * a J_AIP_ExifRational. The two fields are set separately and not derived from each other.
	 */
	public void setFocalLengthIn35mmFilm(J_AIP_ExifUnsignedInt NewVal) {
		m_focalLengthIn35mmFilm = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getFocalLengthIn35mmFilm() {
		return m_focalLengthIn35mmFilm == null ? null : new J_AIP_ExifUnsignedInt(m_focalLengthIn35mmFilm);
		}
	public void setSceneCaptureType(J_AIP_ExifUnsignedInt NewVal) {
		m_sceneCaptureType = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getSceneCaptureType() {
		return m_sceneCaptureType == null ? null : new J_AIP_ExifUnsignedInt(m_sceneCaptureType);
		}
	public void setContrast(J_AIP_ExifUnsignedInt NewVal) {
		m_contrast = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getContrast() {
		return m_contrast == null ? null : new J_AIP_ExifUnsignedInt(m_contrast);
		}
	
	/**
	 * Writes m_thumb_Orientation, the same field that getThumb_Orientation reads; it follows the
	 * same null-or-copy rule as the other setters.
	 */
	public void setThumb_Orirentation(J_AIP_ExifUnsignedInt NewVal) {
		m_thumb_Orientation = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getThumb_Orientation() {
		return m_thumb_Orientation == null ? null : new J_AIP_ExifUnsignedInt(m_thumb_Orientation);
		}

	/**
	 * The thumbnail YCbCr positioning has no counterpart among the main-image fields.
	 */
	public void setThumb_YCbCrPositioning(J_AIP_ExifUnsignedInt NewVal) {
		m_thumb_YCbCrPositioning = NewVal == null ? null : new J_AIP_ExifUnsignedInt(NewVal);
		}

	public J_AIP_ExifUnsignedInt getThumb_YCbCrPositioning() {
		return m_thumb_YCbCrPositioning == null ? null : new J_AIP_ExifUnsignedInt(m_thumb_YCbCrPositioning);
		}


	/**
	 * A plain boolean with no wrapper, so no copy is made and there is no null state. It starts
	 * false and keeps the last value set.
	 */
	public void setIsFcd(boolean isFcd) {
        m_isFcd = isFcd;
	}

	/**
	 * Returns the primitive directly; unlike the wrapper getters, this one never returns null.
	 */
	public boolean getIsFcd() {
		return m_isFcd;
	}

}
