package jp.co.elsadex.ii.ffaipcommon;

/**  EXIF GPS形式開示型 */
public class J_AIP_Exif_GPS 
{

	// GPS 緯度～都市間距離格納サイズ（３に固定）
	private static final int AIP_EXIF_LONGITUDE_AND_LATITUDE_LEN	= 3;
	// GPS 時刻格納サイズ（３に固定）
	private static final int AIP_EXIF_GPS_TIMESTAMP_LEN	= 3;

	/**
	 * Each of the five coordinate arrays holds exactly three rational elements, fixed when the
	 * object is built. The setters overwrite elements but never replace or resize the arrays, so
	 * every array getter returns an array of length 3.
	 */
	private J_AIP_ExifRational m_latitude[] = 
		new J_AIP_ExifRational[AIP_EXIF_LONGITUDE_AND_LATITUDE_LEN];
	private J_AIP_ExifRational m_longitude[] =
		new J_AIP_ExifRational[AIP_EXIF_LONGITUDE_AND_LATITUDE_LEN];
	private J_AIP_ExifRational m_timeStamp[] =
		new J_AIP_ExifRational[AIP_EXIF_GPS_TIMESTAMP_LEN];
	private J_AIP_ExifRational m_destLatitude[] =
		new J_AIP_ExifRational[AIP_EXIF_LONGITUDE_AND_LATITUDE_LEN];
	private J_AIP_ExifRational m_destLongitude[] =
		new J_AIP_ExifRational[AIP_EXIF_LONGITUDE_AND_LATITUDE_LEN];

	/**
	 * Scalar fields start as non-null empty objects. Their setters accept null, though, so after a
	 * null set the matching getter returns null.
	 */
	private J_AIP_ExifUnsignedChar m_versionID = new J_AIP_ExifUnsignedChar();	// GPS version id(UNDEF)
	private J_AIP_ExifChar m_latitudeRef = new J_AIP_ExifChar();		// Ref Of Latitude
	private J_AIP_ExifChar m_longitudeRef = new J_AIP_ExifChar();	// Ref Of Longitude
	private J_AIP_ExifRational m_altitude = new J_AIP_ExifRational();
	/**
	 * Stored as the int code of J_AIP_EXIF_GPSALTITUDEREF rather than the enum, and converted back
	 * through fromCode on every get.
	 */
	private int m_altitudeRef;  // AltitudeRef
	private J_AIP_ExifChar m_satellites = new J_AIP_ExifChar();	// Satellites used for measuring
	private J_AIP_ExifChar m_status = new J_AIP_ExifChar();		// Status of GPS receiver
	private J_AIP_ExifChar m_measureMode = new J_AIP_ExifChar();	// mesure mode
	private J_AIP_ExifRational m_dop = new J_AIP_ExifRational();	// measurement precision(dop)
	private J_AIP_ExifChar m_speedRef = new J_AIP_ExifChar();	// speed ref
	private J_AIP_ExifRational m_speed = new J_AIP_ExifRational();	// speed
	private J_AIP_ExifChar m_trackRef = new J_AIP_ExifChar();
	private J_AIP_ExifRational m_track = new J_AIP_ExifRational();		// moving direction of GPS receiver(deg)
	private J_AIP_ExifChar m_imgDirectionRef = new J_AIP_ExifChar();	// imaging direction ref
	private J_AIP_ExifRational m_imgDirection = new J_AIP_ExifRational(); // imaging direction (deg)
	private J_AIP_ExifChar m_mapDatum = new J_AIP_ExifChar();	// map Datum
	private J_AIP_ExifChar m_destLatitudeRef = new J_AIP_ExifChar();		// ref of latitude of current destination
	private J_AIP_ExifChar m_destLongitudeRef = new J_AIP_ExifChar();	// ref of longitude of current destination
	private J_AIP_ExifChar m_destBearingRef = new J_AIP_ExifChar();	// ref of bearing of current destination
	private J_AIP_ExifRational m_destBearing = new J_AIP_ExifRational();	// bearing of current destination
	private J_AIP_ExifChar m_destDistanceRef = new J_AIP_ExifChar();	// ref of distance of current destination
	private J_AIP_ExifRational m_destDistance = new J_AIP_ExifRational();	// distance of current destination
	private J_AIP_ExifUnsignedChar m_processingMethod = new J_AIP_ExifUnsignedChar();	// method name of GPS infomation arrived
	private J_AIP_ExifUnsignedChar m_areaInformation = new J_AIP_ExifUnsignedChar();	// the name of area by which image was photographed
	private J_AIP_ExifChar m_dateStamp = new J_AIP_ExifChar();	// GPS date stamp
	/**
	 * Int code of J_AIP_EXIF_GPSDIFFERENTIAL, stored and converted the same way as m_altitudeRef.
	 */
	private int m_differential;// differential correction
	private J_AIP_ExifRational m_hPositioningError = new J_AIP_ExifRational();

	/**
	 *    default constructor
	 */
	public J_AIP_Exif_GPS()
	{
		// Both codes start at 0, so a new object reports whatever fromCode gives for 0 until a
		// setter runs.
		m_altitudeRef = 0;
		m_differential = 0;
		// Every slot is filled here so that a new object never hands a null element to the
		// per-element constructors in the array getters.
		for (int i = 0; i < m_latitude.length; i++) {
			m_latitude[i] = new J_AIP_ExifRational();
		}
		for (int i = 0; i < m_longitude.length; i++) {
			m_longitude[i] = new J_AIP_ExifRational();
		}
		for (int i = 0; i < m_destLatitude.length; i++) {
			m_destLatitude[i] = new J_AIP_ExifRational();
		}
		for (int i = 0; i < m_destLongitude.length; i++) {
			m_destLongitude[i] = new J_AIP_ExifRational();
		}
		for (int i = 0; i < m_timeStamp.length; i++) {
			m_timeStamp[i] = new J_AIP_ExifRational();
		}
	}

	/**
	 *    Get Altitude
	 *
	 *    @return Altitude 
	 */
	public J_AIP_ExifRational getAltitude( 
			){
		// Returns a new J_AIP_ExifRational built from the field, not the field itself, so changing
		// the result leaves this object alone. All scalar getters here follow this pattern.
		return (m_altitude == null) ? null : new J_AIP_ExifRational(m_altitude);
	}

	/**
	 *    Get AltitudeRef
	 *
	 *    @return AltitudeRef 
	 */
	public J_AIP_EXIF_GPSALTITUDEREF getAltitudeRef( 
			){
		// Only the code is kept, so each call maps it through fromCode again.
		return J_AIP_EXIF_GPSALTITUDEREF.fromCode(m_altitudeRef);
	}

	/**
	 *    Get AreaInformation
	 *
	 *    @return AreaInformation 
	 */
	public J_AIP_ExifUnsignedChar getAreaInformation( 
			){
		return (m_areaInformation == null) ? null
				: new J_AIP_ExifUnsignedChar(m_areaInformation);
	}

	/**
	 *    Get DateStamp
	 *
	 *    @return DateStamp 
	 */
	public J_AIP_ExifChar getDateStamp( 
			){
		return (m_dateStamp == null) ? null : new J_AIP_ExifChar(m_dateStamp);
	}

	/**
	 *    Get DestBearing
	 *
	 *    @return DestBearing 
	 */
	public J_AIP_ExifRational getDestBearing( 
			){
		return (m_destBearing == null) ? null : new J_AIP_ExifRational(m_destBearing);
	}

	/**
	 *    Get DestBearingRef
	 *
	 *    @return DestBearingRef 
	 */
	public J_AIP_ExifChar getDestBearingRef( 
			){
		return (m_destBearingRef == null) ? null : new J_AIP_ExifChar(m_destBearingRef);
	}

	/**
	 *    Get DestDistance
	 *
	 *    @return DestDistance 
	 */
	public J_AIP_ExifRational getDestDistance( 
			){
		return (m_destDistance == null) ? null
				: new J_AIP_ExifRational(m_destDistance);
	}

	/**
	 *    Get DestDistanceRef
	 *
	 *    @return DestDistanceRef 
	 */
	public J_AIP_ExifChar getDestDistanceRef( 
			){
		return (m_destDistanceRef == null) ? null
				: new J_AIP_ExifChar(m_destDistanceRef);
	}

	/**
	 *    Get DestLatitude
	 *
	 *    @return DestLatitude 
	 */
	public J_AIP_ExifRational[] getDestLatitude( 
			){
		// Builds a fresh three-element array of new objects, so writes to the array or its
		// elements do not reach this object. The other array getters work the same way.
		J_AIP_ExifRational rtn[] = new J_AIP_ExifRational[m_destLatitude.length];
		for (int i = 0; i < m_destLatitude.length; i++) {
			rtn[i] = new J_AIP_ExifRational(m_destLatitude[i]);
		}
		return rtn;
	}

	/**
	 *    Get DestLongitude
	 *
	 *    @return DestLongitude 
	 */
	public J_AIP_ExifRational[] getDestLongitude( 
			){
		J_AIP_ExifRational rtn[] = new J_AIP_ExifRational[m_destLongitude.length];
		for (int i = 0; i < m_destLongitude.length; i++) {
			rtn[i] = new J_AIP_ExifRational(m_destLongitude[i]);
		}
		return rtn;
	}

	/**
	 *    Get DestLongitudeRef
	 *
	 *    @return DestLongitudeRef 
	 */
	public J_AIP_ExifChar getDestLongitudeRef( 
			){
		return (m_destLongitudeRef == null) ? null
				: new J_AIP_ExifChar(m_destLongitudeRef);
	}

	/**
	 *    Get DestlatitudeRef
	 *
	 *    @return DestlatitudeRef 
	 */
	public J_AIP_ExifChar getDestlatitudeRef( 
			){
		return (m_destLatitudeRef == null) ? null
				: new J_AIP_ExifChar(m_destLatitudeRef);
	}

	/**
	 *    Get Differential
	 *
	 *    @return Differential 
	 */
	public J_AIP_EXIF_GPSDIFFERENTIAL getDifferential( 
			){
		return J_AIP_EXIF_GPSDIFFERENTIAL.fromCode(m_differential);
	}

	/**
	 *    Get DOP
	 *
	 *    @return DOP
	 */
	public J_AIP_ExifRational getDop( 
			){
		return (m_dop == null) ? null : new J_AIP_ExifRational(m_dop);
	}

	/**
	 *    Get HPositioningError
	 *
	 *    @return HPositioningError 
	 */
	public J_AIP_ExifRational getHPositioningError( 
			){
		return (m_hPositioningError == null) ? null
				: new J_AIP_ExifRational(m_hPositioningError);
	}

	/**
	 *    Get ImgDirection
	 *
	 *    @return ImgDirection 
	 */
	public J_AIP_ExifRational getImgDirection( 
			){
		return (m_imgDirection == null) ? null
				: new J_AIP_ExifRational(m_imgDirection);
	}

	/**
	 *    Get ImgDirectionRef
	 *
	 *    @return ImgDirectionRef 
	 */
	public J_AIP_ExifChar getImgDirectionRef( 
			){
		return (m_imgDirectionRef == null) ? null
				: new J_AIP_ExifChar(m_imgDirectionRef);
	}

	/**
	 *    Get Latitude
	 *
	 *    @return Latitude 
	 */
	public J_AIP_ExifRational[] getLatitude( 
			){
		J_AIP_ExifRational rtn[] = new J_AIP_ExifRational[m_latitude.length];
		for (int i = 0; i < m_latitude.length; i++) {
			rtn[i] = new J_AIP_ExifRational(m_latitude[i]);
		}
		return rtn;
	}

	/**
	 *    Get LatitudeRef
	 *
	 *    @return LatitudeRef 
	 */
	public J_AIP_ExifChar getLatitudeRef( 
			){
		return (m_latitudeRef == null) ? null : new J_AIP_ExifChar(m_latitudeRef);
	}

	/**
	 *    Get Longitude
	 *
	 *    @return Longitude 
	 */
	public J_AIP_ExifRational[] getLongitude( 
			){
		J_AIP_ExifRational rtn[] = new J_AIP_ExifRational[m_longitude.length];
		for (int i = 0; i < m_longitude.length; i++) {
			rtn[i] = new J_AIP_ExifRational(m_longitude[i]);
		}
		return rtn;
	}

	/**
	 *    Get LongitudeRef
	 *
	 *    @return LongitudeRef 
	 */
	public J_AIP_ExifChar getLongitudeRef( 
			){
		return (m_longitudeRef == null) ? null : new J_AIP_ExifChar(m_longitudeRef);
	}

	/**
	 *    Get MapDatum
	 *
	 *    @return MapDatum 
	 */
	public J_AIP_ExifChar getMapDatum( 
			){
		return (m_mapDatum == null) ? null : new J_AIP_ExifChar(m_mapDatum);
	}

	/**
	 *    Get MeasureMode
	 *
	 *    @return MeasureMode 
	 */
	public J_AIP_ExifChar getMeasureMode( 
			){
		return (m_measureMode == null) ? null : new J_AIP_ExifChar(m_measureMode);
	}

	/**
	 *    Get ProcessingMethod
	 *
	 *    @return ProcessingMethod 
	 */
	public J_AIP_ExifUnsignedChar getProcessingMethod( 
			){
		return (m_processingMethod == null) ? null : new J_AIP_ExifUnsignedChar(m_processingMethod);
	}

	/**
	 *    Get Satellites
	 *
	 *    @return Satellites 
	 */
	public J_AIP_ExifChar getSatellites( 
			){
		return (m_satellites == null) ? null : new J_AIP_ExifChar(m_satellites);
	}

	/**
	 *    Get Speed
	 *
	 *    @return Speed 
	 */
	public J_AIP_ExifRational getSpeed( 
			){
		return (m_speed == null) ? null : new J_AIP_ExifRational(m_speed);
	}

	/**
	 *    Get SpeedRef
	 *
	 *    @return SpeedRef 
	 */
	public J_AIP_ExifChar getSpeedRef( 
			){
		return (m_speedRef == null) ? null : new J_AIP_ExifChar(m_speedRef);
	}

	/**
	 *    Get Status
	 *
	 *    @return Status 
	 */
	public J_AIP_ExifChar getStatus( 
			){
		return (m_status == null) ? null : new J_AIP_ExifChar(m_status);
	}

	/**
	 *    Get TimeStamp
	 *
	 *    @return TimeStamp 
	 */
	public J_AIP_ExifRational[] getTimeStamp( 
			){
		J_AIP_ExifRational rtn[] = new J_AIP_ExifRational[m_timeStamp.length];
		for (int i = 0; i < m_timeStamp.length; i++) {
			rtn[i] = new J_AIP_ExifRational(m_timeStamp[i]);
		}
		return rtn;
	}

	/**
	 *    Get Track
	 *
	 *    @return Track 
	 */
	public J_AIP_ExifRational getTrack( 
			){
		return (m_track == null) ? null : new J_AIP_ExifRational(m_track);
	}

	/**
	 *    Get TrackRef
	 *
	 *    @return TrackRef 
	 */
	public J_AIP_ExifChar getTrackRef( 
			){
		return (m_trackRef == null) ? null : new J_AIP_ExifChar(m_trackRef);
	}

	/**
	 *    Get VersionId
	 *
	 *    @return VersionId 
	 */
	public J_AIP_ExifUnsignedChar getVersionId( 
			){
		return (m_versionID == null) ? null
				: new J_AIP_ExifUnsignedChar(m_versionID);
	}

	/**
	 *    Set Altitude
	 *
	 *    @param[in] val Set value. 
	 */
	public void setAltitude(
			J_AIP_ExifRational val
			){
		// Null clears the field instead of throwing. Otherwise a new object built from val is
		// stored, so later changes to val do not show up here. All scalar setters here behave this
		// way.
		m_altitude = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set AltitudeRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setAltitudeRef(
			J_AIP_EXIF_GPSALTITUDEREF val
			){
		// Unlike the object setters, null is not accepted: val.getCode() throws
		// NullPointerException.
		m_altitudeRef = val.getCode();
	}

	/**
	 *    Set AreaInformation
	 *
	 *    @param[in] val Set value. 
	 */
	public void setAreaInformation(
			J_AIP_ExifUnsignedChar val
			){
		m_areaInformation = (val == null) ? null : new J_AIP_ExifUnsignedChar(val);
	}

	/**
	 *    Set DateStamp
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDateStamp(
			J_AIP_ExifChar val
			){
		m_dateStamp = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set DestBearing
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestBearing(
			J_AIP_ExifRational val
			){
		m_destBearing = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set DestBearingRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestBearingRef(
			J_AIP_ExifChar val
			){
		m_destBearingRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set DestDistance
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestDistance(
			J_AIP_ExifRational val
			){
		m_destDistance = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set DestDistanceRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestDistanceRef(
			J_AIP_ExifChar val
			){
		m_destDistanceRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set DestLatitude
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestLatitude(
			J_AIP_ExifRational val[]
			){
		// The loop length comes from the internal array, not from val. val must have at least
		// three elements, and any extra ones are ignored. A null val throws NullPointerException.
		// A shorter val throws ArrayIndexOutOfBoundsException only after the earlier elements have
		// already been replaced, so the array is left partly updated. The other array setters
		// share these rules.
		for (int i = 0; i < m_destLatitude.length; i++) {
			m_destLatitude[i] = new J_AIP_ExifRational(val[i]);
		}
	}

	/**
	 *    Set DestLongitude
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestLongitude(
			J_AIP_ExifRational val[]
			){
		for (int i = 0; i < m_destLongitude.length; i++) {
			m_destLongitude[i] = new J_AIP_ExifRational(val[i]);
		}
	}

	/**
	 *    Set DestLongitudeRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestLongitudeRef(
			J_AIP_ExifChar val
			){
		m_destLongitudeRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set DestlatitudeRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDestlatitudeRef(
			J_AIP_ExifChar val
			){
		m_destLatitudeRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set Differential
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDifferential(
			J_AIP_EXIF_GPSDIFFERENTIAL val
			){
		// A null val throws NullPointerException, as in setAltitudeRef.
		m_differential = val.getCode();
	}

	/**
	 *    Set DOP
	 *
	 *    @param[in] val Set value. 
	 */
	public void setDop(
			J_AIP_ExifRational val
			){
		m_dop = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set HPositioningError
	 *
	 *    @param[in] val Set value. 
	 */
	public void setHPositioningError(
			J_AIP_ExifRational val
			){
		m_hPositioningError = (val == null) ? null
				: new J_AIP_ExifRational(val);
	}

	/**
	 *    Set ImgDirection
	 *
	 *    @param[in] val Set value. 
	 */
	public void setImgDirection(
			J_AIP_ExifRational val
			){
		m_imgDirection = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set ImgDirectionRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setImgDirectionRef(
			J_AIP_ExifChar val
			){
		m_imgDirectionRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set Latitude
	 *
	 *    @param[in] val Set value. 
	 */
	public void setLatitude(
			J_AIP_ExifRational val[]
			){
		for (int i = 0; i < m_latitude.length; i++) {
			m_latitude[i] = new J_AIP_ExifRational(val[i]);
		}
	}

	/**
	 *    Set LatitudeRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setLatitudeRef(
			J_AIP_ExifChar val
			){
		m_latitudeRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set Longitude
	 *
	 *    @param[in] val Set value. 
	 */
	public void setLongitude(
			J_AIP_ExifRational val[]
			){
		for (int i = 0; i < m_longitude.length; i++) {
			m_longitude[i] = new J_AIP_ExifRational(val[i]);
		}
	}

	/**
	 *    Set LongitudeRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setLongitudeRef(
			J_AIP_ExifChar val
			){
		m_longitudeRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set MapDatum
	 *
	 *    @param[in] val Set value. 
	 */
	public void setMapDatum(
			J_AIP_ExifChar val
			){
		m_mapDatum = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set MeasureMode
	 *
	 *    @param[in] val Set value. 
	 */
	public void setMeasureMode(
			J_AIP_ExifChar val
			){
		m_measureMode = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set ProcessingMethod
	 *
	 *    @param[in] val Set value. 
	 */
	public void setProcessingMethod(
			J_AIP_ExifUnsignedChar val
			){
		m_processingMethod = (val == null) ? null
				: new J_AIP_ExifUnsignedChar(val);
	}

	/**
	 *    Set Satellites
	 *
	 *    @param[in] val Set value. 
	 */
	public void setSatellites(
			J_AIP_ExifChar val
			){
		m_satellites = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set Speed
	 *
	 *    @param[in] val Set value. 
	 */
	public void setSpeed(
			J_AIP_ExifRational val
			){
		m_speed = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set SpeedRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setSpeedRef(
			J_AIP_ExifChar val
			){
		m_speedRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set Status
	 *
	 *    @param[in] val Set value. 
	 */
	public void setStatus(
			J_AIP_ExifChar val
			){
		m_status = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set TimeStamp
	 *
	 *    @param[in] val Set value. 
	 */
	public void setTimeStamp(
			J_AIP_ExifRational val[]
			){
		for (int i = 0; i < m_timeStamp.length; i++) {
			m_timeStamp[i] = new J_AIP_ExifRational(val[i]);
		}
	}

	/**
	 *    Set Track
	 *
	 *    @param[in] val Set value. 
	 */
	public void setTrack(
			J_AIP_ExifRational val
			){
		m_track = (val == null) ? null : new J_AIP_ExifRational(val);
	}

	/**
	 *    Set TrackRef
	 *
	 *    @param[in] val Set value. 
	 */
	public void setTrackRef(
			J_AIP_ExifChar val
			){
		m_trackRef = (val == null) ? null : new J_AIP_ExifChar(val);
	}

	/**
	 *    Set VersionId
	 *
	 *    @param[in] val Set value. 
	 */
	public void setVersionId(
			J_AIP_ExifUnsignedChar val
			){
		m_versionID = (val == null) ? null : new J_AIP_ExifUnsignedChar(val);
	}


}
