/*
 * Holds shared constants for the live-class protocol: a status enum that maps integer codes from
 * class info to named states, and named four-byte flag arrays. Several flags have a first byte
 * equal to a hex key that QhMicroClassClient.CommandHandler switches on, such as 0x08 for
 * ClassInfoFlag and its case "8".
 */
package com.talrara.microclasslive.classes;

public class QhMicroClassCommon
{
    public static enum QhLiveClassStatus
    {
        /**
         * The codes are 0 to 3 in declaration order, and IntValue returns the code given here.
         */
        Ready(0), InProgess(1), End(2), NoClass(3);
        private int value = 0;

        private QhLiveClassStatus(int value) {
            this.value = value;
        }

        /**
         * Any code outside 0 to 3 falls back to Ready, so a status of 7 is treated as Ready, which
         * QhMicroClassClient answers with a note reset.
         */
        public static QhLiveClassStatus getStatus(int val) {
            switch (val) {
                case 0:
                    return QhLiveClassStatus.Ready;
                case 1:
                    return QhLiveClassStatus.InProgess;
                case 2:
                    return QhLiveClassStatus.End;
                case 3:
                    return QhLiveClassStatus.NoClass;
            }
            return QhLiveClassStatus.Ready;
        }

        public int IntValue() {
            return value;
        }
    }

    /**
     * The length shared by every flag array below; each one holds exactly four bytes.
     */
    public static int FlagSize = 4;

    /**
     * Request and push flags: the first byte runs from 0x21 to 0x25, the second repeats its low
     * digit, and the third is 0xfd.
     */
    public static byte[] PageRequestFlag = new byte[]{0x21, 0x01, (byte) 0xfd, (byte) 0xf1};

    public static byte[] VoiceRequestFlag = new byte[]{0x22, 0x02, (byte) 0xfd, (byte) 0xf2};

    public static byte[] PagePushFlag = new byte[]{0x23, 0x03, (byte) 0xfd, (byte) 0xf3};

    public static byte[] VoicePushFlag = new byte[]{0x24, 0x04, (byte) 0xfd, (byte) 0xf4};

    public static byte[] MetaPushFlag = new byte[]{0x25, 0x05, (byte) 0xfd, (byte) 0xf5};

    //Response Data Flags
    public static byte[] VoiceResFlag = new byte[]{0x01, 0x01, (byte) 0xfe, (byte) 0xf1};

    /**
     * Response flags follow the same shape with third byte 0xfe; the first bytes 0x02, 0x03, 0x04,
     * 0x06, 0x07 and 0x08 match CommandHandler cases.
     */
    public static byte[] ImageResFlag = new byte[]{0x02, 0x02, (byte) 0xfe, (byte) 0xf2};

    public static byte[] PageDataFlag = new byte[]{0x03, 0x03, (byte) 0xfe, (byte) 0xf3};

    public static byte[] LineDataFlag = new byte[]{0x04, 0x04, (byte) 0xfe, (byte) 0xf4};

    public static byte[] Mp3FrameFlag = new byte[]{0x05, 0x05, (byte) 0xfe, (byte) 0xf5};

    public static byte[] TextMsgFlag = new byte[]{0x06, 0x06, (byte) 0xfe, (byte) 0xf6};

    public static byte[] PageColorFlag = new byte[]{0x07, 0x07, (byte) 0xfe, (byte) 0xf7};

    public static byte[] ClassInfoFlag = new byte[]{0x08, 0x08, (byte) 0xfe, (byte) 0xf8};

    //Note cmd flags
    public static byte[] TurnPageCmdFlag = new byte[]{0x10, 0x00, (byte) 0xff, (byte) 0xf0};

    public static byte[] ClearCmdFlag = new byte[]{0x11, 0x01, (byte) 0xff, (byte) 0xf1};

    public static byte[] UnDoCmdFlag = new byte[]{0x12, 0x02, (byte) 0xff, (byte) 0xf2};

    public static byte[] RdDoCmdFlag = new byte[]{0x13, 0x03, (byte) 0xff, (byte) 0xf3};

    public static byte[] EndCmdFlag = new byte[]{0x14, 0x04, (byte) 0xff, (byte) 0xf4};

    public static byte[] NewPageCmdFlag = new byte[]{0x15, 0x05, (byte) 0xff, (byte) 0xf5};

    public static byte[] StartCmdFlag = new byte[]{0x16, 0x06, (byte) 0xff, (byte) 0xf6};

    public static byte[] ResetCmdFlag = new byte[]{0x17, 0x07, (byte) 0xff, (byte) 0xf7};

    public static byte[] AskQuestionCmd = new byte[]{0x18, 0x08, (byte) 0xff, (byte) 0xf8};

    public static byte[] AcceptAskCmd = new byte[]{0x19, 0x09, (byte) 0xff, (byte) 0xf9};

    public static byte[] AllowStudentWrite = new byte[]{0x1a, 0x0a, (byte) 0xff, (byte) 0xfa};

    public static byte[] ExitQAMode= new byte[]{0x1b, 0x0b, (byte) 0xff, (byte) 0xfb};

    public static byte[] HandupCmdFlag = new byte[]{0x1c, 0x0c, (byte) 0xff, (byte) 0xfc};

    public static byte[] AcceptSpeaking= new byte[]{0x1D, 0x0D, (byte) 0xff, (byte) 0xfd};

    public static byte[] RequestStopSpeaking= new byte[]{0x1e, 0x0e, (byte) 0xff, (byte) 0xfe};

    public static byte[] RequestXmppVoice=new byte[]{0x2e,0x1e,(byte) 0xff,(byte)0xf1};

    /**
     * StudentInfoResp is the only flag whose third byte is 0xFC; its key 0x30 reaches
     * RunStudentInfoResp.
     */
    public static byte[] StudentInfoResp = new byte[]{0x30, 0x30, (byte) 0xFC, (byte) 0xf0};

    public static byte[] UserLogin=new byte[]{0x31,0x21,(byte)0xff,(byte)0xf1};

    public static byte[] UserLogout=new byte[]{0x32,0x22,(byte)0xff,(byte)0xf2};

    /**
     * SyncCmd shares the response third byte 0xfe; its key 0x40 is the "40" case that reaches
     * RunSyncCmd.
     */
    public static byte[] SyncCmd=new  byte[]{0x40,0x40,(byte)0xfe,(byte)0xf1};

}
