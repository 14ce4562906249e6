/*
 * Stand-in for libaLEK, the native library that drives the phone's USB link to the PC.
 * It is not the device library: the PC end of the link is a folder of plain files, named by
 * the environment variable ALEK_LINK (default /tmp/aLEK-link), read and written on each call.
 *   local, remote, tx, rx  numbers given by LocalStatus, RemoteStatus, TxCount, RxCount (0 when missing)
 *   to-pc                  the text of SetRemoteClipboardText, which adds 1 to tx
 *   from-pc                text for GetRemoteClipboardText, deleted once read, which adds 1 to rx
 *   units, events          lines "type path" and "event path" appended by SetDesktopInfoUnit and DoNotifyJavaEvent
 *   revision               "rev1 rev2" from SetDevRevision
 *   error                  a code for GetNDKInfo, deleted once read (-1 when missing)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void linkPath(char *strOut, const char *strName)
{
	const char *strDir = getenv("ALEK_LINK");
	snprintf(strOut, 4096, "%s/%s", strDir ? strDir : "/tmp/aLEK-link", strName);
}

static int readNumber(const char *strName, int nDefault)
{
	char strPath[4096];
	int nValue = nDefault;
	linkPath(strPath, strName);
	FILE *f = fopen(strPath, "r");
	if (f) {
		if (fscanf(f, "%d", &nValue) != 1) nValue = nDefault;
		fclose(f);
	}
	return nValue;
}

static void writeText(const char *strName, const char *strMode, const char *strText)
{
	char strPath[4096];
	linkPath(strPath, strName);
	FILE *f = fopen(strPath, strMode);
	if (f) {
		fputs(strText, f);
		fclose(f);
	}
}

static void addOne(const char *strName)
{
	char strNumber[16];
	snprintf(strNumber, sizeof strNumber, "%d", readNumber(strName, 0) + 1);
	writeText(strName, "w", strNumber);
}

static void appendLine(const char *strName, JNIEnv *env, jint nType, jstring jstrPath)
{
	const char *strPath = (*env)->GetStringUTFChars(env, jstrPath, NULL);
	char strLine[4200];
	snprintf(strLine, sizeof strLine, "%d %s\n", nType, strPath);
	(*env)->ReleaseStringUTFChars(env, jstrPath, strPath);
	writeText(strName, "a", strLine);
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_LocalStatus(JNIEnv *env, jobject obj)
{
	return readNumber("local", 0);
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_RemoteStatus(JNIEnv *env, jobject obj)
{
	return readNumber("remote", 0);
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_TxCount(JNIEnv *env, jobject obj)
{
	return readNumber("tx", 0);
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_RxCount(JNIEnv *env, jobject obj)
{
	return readNumber("rx", 0);
}

JNIEXPORT jstring JNICALL Java_com_galmetec_linkengine_DllJavaClass_GetRemoteClipboardText(JNIEnv *env, jobject obj)
{
	char strPath[4096];
	linkPath(strPath, "from-pc");
	FILE *f = fopen(strPath, "rb");
	if (!f) return (*env)->NewStringUTF(env, "");
	size_t nSize = 0, nCap = 256, nRead;
	char *strText = malloc(nCap);
	while ((nRead = fread(strText + nSize, 1, nCap - nSize - 1, f)) > 0) {
		nSize += nRead;
		if (nSize + 1 == nCap) strText = realloc(strText, nCap *= 2);
	}
	fclose(f);
	strText[nSize] = 0;
	remove(strPath);
	addOne("rx");
	jstring jstrText = (*env)->NewStringUTF(env, strText);
	free(strText);
	return jstrText;
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_SetRemoteClipboardText(JNIEnv *env, jobject obj, jstring jstrText)
{
	const char *strText = (*env)->GetStringUTFChars(env, jstrText, NULL);
	writeText("to-pc", "w", strText);
	(*env)->ReleaseStringUTFChars(env, jstrText, strText);
	addOne("tx");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_SetDesktopInfoUnit(JNIEnv *env, jobject obj, jint nType, jstring jstrPath)
{
	appendLine("units", env, nType, jstrPath);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_SetDevRevision(JNIEnv *env, jobject obj, jstring jstrRev1, jstring jstrRev2)
{
	const char *strRev1 = (*env)->GetStringUTFChars(env, jstrRev1, NULL);
	const char *strRev2 = (*env)->GetStringUTFChars(env, jstrRev2, NULL);
	char strLine[512];
	snprintf(strLine, sizeof strLine, "%s %s", strRev1, strRev2);
	(*env)->ReleaseStringUTFChars(env, jstrRev1, strRev1);
	(*env)->ReleaseStringUTFChars(env, jstrRev2, strRev2);
	writeText("revision", "w", strLine);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galmetec_linkengine_DllJavaClass_GetNDKInfo(JNIEnv *env, jobject obj)
{
	char strPath[4096];
	int nCode = readNumber("error", -1);
	linkPath(strPath, "error");
	remove(strPath);
	return nCode;
}

JNIEXPORT void JNICALL Java_com_galmetec_linkengine_DllJavaClass_DoNotifyJavaEvent(JNIEnv *env, jobject obj, jint nEvent, jstring jstrPath)
{
	appendLine("events", env, nEvent, jstrPath);
}
