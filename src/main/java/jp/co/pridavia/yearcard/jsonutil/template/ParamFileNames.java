/*
 * Maps the numeric parameter ids used throughout ParameterLoader to the JSON file names of the
 * parameter files. The same name is used both to pick which file syncAll downloads from S3 and to
 * find the local copy that readParamJson loads, so renaming an entry changes both the download and
 * the lookup. Ids with no case return null, for example 0, 1, 6 to 12, 18, 19 or anything above
 * 46.
 */
package jp.co.pridavia.yearcard.jsonutil.template;

public final class ParamFileNames {

    public static String getJsonFileName(int tagId) {
        switch (tagId) {
            case 2:
                return "SNSShareParam.json";
            case 3:
                return "ReviewParam.json";
            case 4:
                return "QAList.json";
            case 5:
                return "StereoTypeList.json";
            case 13:
                return "OrderParam.json";
            case 14:
                return "TutorialParam.json";
            case 15:
                return "OtameshiParam.json";
            case 16:
                return "NoticeParam.json";
            case 17:
                return "VersionInfoParam.json";
            case 20:
                return "AddressDataList.json";
            case 21:
                return "TemplateOrderList.json";
            case 22:
                return "EditTutorial.json";
            case 23:
                return "AddressData.json";
            case 24:
                return "TextAndCategoryList.json";
            case 25:
                return "NoticeParamList.json";
            case 26:
                return "AppFlagList.json";
            case 27:
                return "TopInfoParam.json";
            case 28:
                return "LargeCategoryList.json";
            case 29:
                return "TextFontList.json";
            case 30:
                return "TextColorList.json";
            case 31:
                return "ProductList.json";
            case 32:
                return "TopInfoList.json";
            case 33:
                return "PostcardParam.json";
            case 34:
                return "PostcardParamList.json";
            case 35:
                return "StartNoticeList.json";
            case 36:
                return "MenuList.json";
            case 37:
                return "OrderFinishParam.json";
            case 38:
                return "StampCategoryList.json";
            case 39:
                return "BackgroundColorList.json";
            // Id 40 is special-cased in ParamDownloadTask: a successful sync of this file is what
            // lets syncAll refresh background pattern images.
            case 40:
                return "BackgroundPatternList.json";
            case 41:
                return "AppSettings.json";
            case 42:
                return "ActionErrorMessageList.json";
            case 43:
                return "PetaPhotoFrameColorList.json";
            case 44:
                return "AddressInputAgent.json";
            case 45:
                return "Home.json";
            case 46:
                return "OkuruParam.json";
        }
        // Reached for every unlisted id; callers such as syncParameter and readParamJsonFromFile
        // pass this null on without checking it.
        return null;
    }
}
