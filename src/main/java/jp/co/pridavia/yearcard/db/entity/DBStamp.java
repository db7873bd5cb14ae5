/*
 * Maps one stamp row per card for ORMLite. Layout numbers sit in plain columns. The personal text
 * fields (family name, up to eight first names, address, name, zip code and phone number) are byte
 * arrays that pass through CryptoUtil with the single class key. The ...WithEncrypt setters turn
 * strings into those bytes, and the ...WithDecrypt getters turn them back. The eight first-name
 * slots are reached by a 0-based index through getFirstName and setFirstName, and the list methods
 * read and write them in order from slot one.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.crypto.CryptoUtil;

@DatabaseTable
public class DBStamp extends DBContents implements Serializable {
    
    // name of the column in database
    public static final String COLUMN_NAME_CARD = "card";
    /**
     * Each constant serves both as the column name in the annotations below and as the name for
     * queries. Changing a value renames the column ORMLite maps, so rows stored under the old name
     * would no longer load into that field.
     */
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_FAMILY_NAME = "familyName";
    public static final String COLUMN_NAME_FIRST_NAME_1 = "firstName1";
    public static final String COLUMN_NAME_FIRST_NAME_2 = "firstName2";
    public static final String COLUMN_NAME_FIRST_NAME_3 = "firstName3";
    public static final String COLUMN_NAME_FIRST_NAME_4 = "firstName4";
    public static final String COLUMN_NAME_FIRST_NAME_5 = "firstName5";
    public static final String COLUMN_NAME_FIRST_NAME_6 = "firstName6";
    public static final String COLUMN_NAME_FIRST_NAME_7 = "firstName7";
    public static final String COLUMN_NAME_FIRST_NAME_8 = "firstName8";
    public static final String COLUMN_NAME_ADDRESS = "address";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_SCALE = "scale";
    public static final String COLUMN_NAME_SCALE_1 = "scale1";
    public static final String COLUMN_NAME_ROTATION = "rotation";
    public static final String COLUMN_NAME_ZIP_CODE = "zipCode";
    public static final String COLUMN_NAME_TEL_NUMBER = "telNumber";
    public static final String COLUMN_NAME_CENTER_X = "centerX";
    public static final String COLUMN_NAME_CENTER_Y = "centerY";
    public static final String COLUMN_NAME_ALPHA = "alpha";
    //encryption key
    private static final String CIPHER_KEY = "YOUR_CIPHER_KEY";

    /**
     * Foreign reference to the owning card. foreignAutoRefresh makes ORMLite load the card's
     * columns whenever the stamp is read. transient keeps the card out of Java serialization, so a
     * deserialized stamp has card set to null.
     */
    @DatabaseField(columnName = COLUMN_NAME_CARD, foreign = true,
    		foreignAutoRefresh = true)
    public transient DBCard card;
    
    @DatabaseField(columnName = COLUMN_NAME_TYPE)
    public int type;
    
    @DatabaseField(columnName = COLUMN_NAME_CENTER_X)
    public int centerX;
    
    @DatabaseField(columnName = COLUMN_NAME_CENTER_Y)
    public int centerY;
    
    /**
     * The double scale field maps to the "scale1" column, not to COLUMN_NAME_SCALE, so queries on
     * this number must use COLUMN_NAME_SCALE_1.
     */
    @DatabaseField(columnName = COLUMN_NAME_SCALE_1)
    public double scale;
    
    @DatabaseField(columnName = COLUMN_NAME_ROTATION)
    public double rotation;
    
    @DatabaseField(columnName = COLUMN_NAME_ALPHA)
    public double alpha;
    
    /**
     * Holds encrypted bytes and has no dedicated setter in this class. encrypt(String) produces
     * bytes with the same key that getFamilyNameWithDecrypt uses.
     */
    @DatabaseField(columnName = COLUMN_NAME_FAMILY_NAME,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] familyName;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_1,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName1;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_2,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName2;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_3,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName3;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_4,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName4;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_5,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName5;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_6,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName6;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_7,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName7;
    
    @DatabaseField(columnName = COLUMN_NAME_FIRST_NAME_8,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] firstName8;
    
    @DatabaseField(columnName = COLUMN_NAME_ADDRESS,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] address;
    
    @DatabaseField(columnName = COLUMN_NAME_NAME,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] name;
    
    @DatabaseField(columnName = COLUMN_NAME_SCALE,
    		dataType = DataType.BYTE_ARRAY)
    public byte[] scaleDummy;
    
    @DatabaseField(columnName = COLUMN_NAME_ZIP_CODE, 
    		dataType = DataType.BYTE_ARRAY)
    public byte[] zipCode;
    
    @DatabaseField(columnName = COLUMN_NAME_TEL_NUMBER, 
    		dataType = DataType.BYTE_ARRAY)
    public byte[] telNumber;
    
    
    /**
     * r, g, b, shadow and fontName carry no columnName, so ORMLite uses the field names as column
     * names. Renaming one of these fields therefore renames its column.
     */
    @DatabaseField
    public int r;

    @DatabaseField
    public int g;

    @DatabaseField
    public int b;

    @DatabaseField
    public double shadow;
    
    @DatabaseField
    public String fontName;
    
    
    /**
     * @return familyNameを戻す
     */
    public String getFamilyNameWithDecrypt() {
        // There is no null check here, unlike getNameWithDecrypt, so a null familyName is passed
        // straight to decryptBlowfish.
        return CryptoUtil.decryptBlowfish(CIPHER_KEY, familyName);
    }

    /**
     * @return firstNamesを戻す
     */
    public List<String> getFirstNamesWithDecrypt() {
        // Reads the slots in order and stops at the first null one, so later slots are ignored
        // even if they are set. For example, with slots 1 and 2 set, 3 null and 4 set, the result
        // holds two names. When firstName1 is null, the list comes back empty.
        List<String> firstNames = new ArrayList<String>();
        byte[] firstName = firstName1;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName2;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName3;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName4;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName5;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName6;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName7;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        firstName = firstName8;
        if (firstName == null) {
            return firstNames;
        }
        firstNames.add(CryptoUtil.decryptBlowfish(CIPHER_KEY, firstName));
        return firstNames;
    }
    
    /**
     * The index is 0-based: 0 reads firstName1 and 7 reads firstName8. An index outside 0..7, or
     * an unset slot, returns null without calling decrypt.
     */
    public String getFirstNameWithDecrypt(final int index) {
        byte[] firstName = getFirstName(index);
		if (firstName == null) {
            return null;
        }
        return CryptoUtil.decryptBlowfish(CIPHER_KEY,
        		firstName);
    }
    
    /**
     * Returns the raw encrypted bytes of a slot. Any index outside 0..7, including a negative one,
     * falls to default and yields null.
     */
    public byte[] getFirstName(final int index) {
        byte[] firstName;
        firstName = null;
        switch (index) {
            case 0:
            	firstName = firstName1;
            	break;
            case 1:
            	firstName = firstName2;
            	break;
            case 2:
            	firstName = firstName3;
            	break;
            case 3:
            	firstName = firstName4;
            	break;
            case 4:
            	firstName = firstName5;
            	break;
            case 5:
            	firstName = firstName6;
            	break;
            case 6:
            	firstName = firstName7;
            	break;
            case 7:
            	firstName = firstName8;
            	break;
                default:
                    break;
        }
        return firstName;
    }

    /**
     * Uses the same index mapping as getFirstName. An index outside 0..7 is ignored without error,
     * so a write past slot eight is lost.
     */
    private void setFirstName(final int index, final byte[] firstName) {
        switch (index) {
            case 0:
                firstName1 = firstName;
    			break;
            case 1:
                firstName2 = firstName;
    			break;
            case 2:
                firstName3 = firstName;
    			break;
            case 3:
                firstName4 = firstName;
    			break;
            case 4:
                firstName5 = firstName;
    			break;
            case 5:
                firstName6 = firstName;
    			break;
            case 6:
                firstName7 = firstName;
    			break;
            case 7:
                firstName8 = firstName;
    			break;
                default:
                    break;
        }
    }

    /**
     * @param firstNames firstNamesを設定する
     */
    public void setFirstNamesWithEncrypt(final List<String> firstNames) {
        // Writes the names from slot one onward and turns null entries into "", so every slot is
        // encrypted from a string. Names past the eighth are dropped by setFirstName. A null list
        // throws NullPointerException at size().
        int i;
        String firstName;
        int length;
        length = firstNames.size();
        for (i = 0; i < length; i++) {
            firstName = firstNames.get(i);
            if (firstName == null) {
                firstName = "";
            }
            setFirstName(i, CryptoUtil.encryptBlowfish(CIPHER_KEY, firstName));
        }
        // 残りの枠は空文字で埋める
        for (i = length; i < 8; i++) {
            // Fills the slots after the list with encrypted "" rather than null. For example,
            // three names leave slots four to eight holding that encryption. If encryptBlowfish
            // returns non-null bytes, no slot is null afterwards, so getFirstNamesWithDecrypt then
            // reads all eight. When the list has eight or more entries, this loop does not run.
            setFirstName(i, CryptoUtil.encryptBlowfish(CIPHER_KEY, ""));
        }
    }

    /**
     * @return addressを戻す
     */
    public String getAddressWithDecrypt() {
        return CryptoUtil.decryptBlowfish(CIPHER_KEY, address);
    }
    
    /**
     * @param address addressを設定する
     */
    public void setAddressWithEncrypt(final String address) {
        this.address = CryptoUtil.encryptBlowfish(CIPHER_KEY, address);
    }


    /**
     * @return nameを戻す
     */
    public String getNameWithDecrypt() {
        // Of the text getters in this class, only this one checks for null itself, returning null
        // without calling decrypt.
        if (name == null) {
            return null;
        }
        return CryptoUtil.decryptBlowfish(CIPHER_KEY, name);
    }
    
    /**
     * @param name nameを設定する
     */
    public void setNameWithEncrypt(final String name) {
        this.name = CryptoUtil.encryptBlowfish(CIPHER_KEY, name);
    }
    
    /**
     * Encrypts any string with the class key, giving bytes in the form the decrypting getters
     * read. Fields without a setter here, such as familyName, can be filled this way.
     */
    public byte[] encrypt(final String data) {
        return CryptoUtil.encryptBlowfish(CIPHER_KEY, data);
    }
    
    /**
     * @return zipCodeを戻す
     */
    public String getZipCodeWithDecrypt() {
		return CryptoUtil.decryptBlowfish(CIPHER_KEY, zipCode);
    }
    
    /**
     * @param zipCode zipCodeを設定する
     */
    public void setZipCodeWithEncrypt(final String zipCode) {		
        this.zipCode = CryptoUtil.encryptBlowfish(CIPHER_KEY, zipCode);
    }

    /**
     * @return telNumberを戻す
     */
    public String getTelNumberWithDecrypt() {
		return CryptoUtil.decryptBlowfish(CIPHER_KEY, telNumber);
    }

    /**
     * @param telNumber telNumberを設定する
     */
    public void setTelNumberWithEncrypt(final String telNumber) {		
        this.telNumber = CryptoUtil.encryptBlowfish(CIPHER_KEY, telNumber);
    }

}
