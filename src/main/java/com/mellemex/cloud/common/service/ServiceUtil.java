/*
 * Builds the intent that starts a Bluetooth identity card read in ReadCardService, and turns the
 * extras of a successful read's broadcast back into a PersonInfo; both sides depend on the extra
 * keys matching.
 */
package com.mellemex.cloud.common.service;

import android.content.Context;
import android.content.Intent;

import com.mellemex.cloud.common.entity.PersonInfo;

/**
 * Builds the intents for ReadCardService and reads its results back.
 */
public class ServiceUtil {

    /**
     * 通过蓝牙读身份证: the START_READ_IDCARD intent with the extras that
     * ReadCardService.Config.parseFrom reads.
     */
    public static Intent buildBluetoothReadIDCardIntent(Context context, boolean useSpecificServer, String address, int port, String mac) {
        // The intent targets ReadCardService by class and carries the start action, so it is meant
        // for startService.
        Intent intent = new Intent(context, ReadCardService.class);
        intent.setAction("com.mellemex.cloud.START_READ_IDCARD");
        intent.putExtra("LINK_TYPE", "BLUETOOTH");
        intent.putExtra("BLUETOOTH_MAC", mac);
        // When useSpecificServer is true, the address and port given here replace the servers the
        // front server allocates; the service rejects an invalid one, such as port 0 in the tests.
        intent.putExtra("USE_SPECIFIC_SERVER", useSpecificServer);
        intent.putExtra("SERVER_ADDRESS", address);
        intent.putExtra("SERVER_PORT", port);
        return intent;
    }

    /**
     * 从读卡成功的广播中取出身份信息, the extras that ReadCardService.readIDCardSuccess puts.
     */
    public static PersonInfo generatePersonInfoFromIntent(Intent intent) {
        // Any extra that is absent leaves its field null, so callers should check fields rather
        // than assume a full person.
        PersonInfo personInfo = new PersonInfo();
        personInfo.setName(intent.getStringExtra("NAME"));
        personInfo.setSex(intent.getStringExtra("SEX"));
        personInfo.setNation(intent.getStringExtra("NATION"));
        personInfo.setBirthday(intent.getStringExtra("BIRTHDAY"));
        personInfo.setIdNumber(intent.getStringExtra("IDNUMBER"));
        personInfo.setAddress(intent.getStringExtra("ADDRESS"));
        personInfo.setTermBegin(intent.getStringExtra("TERM_BEGIN"));
        personInfo.setTermEnd(intent.getStringExtra("TERM_END"));
        personInfo.setIssueAuthority(intent.getStringExtra("ISSUE_AUTHORITY"));
        personInfo.setGuid(intent.getStringExtra("GUID"));
        personInfo.setPhoto(intent.getByteArrayExtra("PHOTO"));
        personInfo.setFingerPrint(intent.getByteArrayExtra("FINGER_PRINT"));
        return personInfo;
    }
}
