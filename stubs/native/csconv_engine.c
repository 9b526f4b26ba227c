/*
 * Stand-in for the closed native colour-space converter (libCSConvEngine.so) behind
 * com.rensabex.CSConvEngine. convertBB(src, dst, srcFormat, dstFormat, width, height)
 * turns a 4:2:0 preview frame (planes packed tightly, no stride padding) into
 * NV21 (4115):
 *   4097  YV12 (Android 842094169): Y, then V plane, then U plane
 *   4098  I420 (Android 842094176, a YV12 variant): Y, then U plane, then V plane
 *   4114  NV12 (Android 18, beside NV21 = 17): Y, then interleaved U,V
 * Other formats leave dst untouched.
 */
#include <jni.h>
#include <string.h>

#define FORMAT_YV12  4097
#define FORMAT_I420  4098
#define FORMAT_NV12  4114
#define FORMAT_NV21  4115

JNIEXPORT void JNICALL Java_com_rensabex_CSConvEngine_convertBB(JNIEnv *env, jclass cls,
		jbyteArray srcArray, jbyteArray dstArray, jint srcFormat, jint dstFormat,
		jint width, jint height)
{
	size_t ySize, cSize, i;
	const unsigned char *u, *v;
	unsigned char *src, *dst, *vu;
	int step;
	if (srcArray == NULL || dstArray == NULL || width <= 0 || height <= 0 || dstFormat != FORMAT_NV21)
		return;
	ySize = (size_t)width * height;
	cSize = ySize / 4;
	if ((size_t)(*env)->GetArrayLength(env, srcArray) < ySize + 2 * cSize
			|| (size_t)(*env)->GetArrayLength(env, dstArray) < ySize + 2 * cSize)
		return;
	src = (*env)->GetPrimitiveArrayCritical(env, srcArray, NULL);
	dst = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
	if (src != NULL && dst != NULL)
	{
		step = 1;
		switch (srcFormat)
		{
			case FORMAT_YV12:
				v = src + ySize;
				u = v + cSize;
				break;
			case FORMAT_I420:
				u = src + ySize;
				v = u + cSize;
				break;
			case FORMAT_NV12:
				u = src + ySize;
				v = u + 1;
				step = 2;
				break;
			default:
				u = v = NULL;
				break;
		}
		if (u != NULL)
		{
			memcpy(dst, src, ySize);
			vu = dst + ySize;
			for (i = 0; i < cSize; i++)
			{
				vu[2 * i] = v[i * step];
				vu[2 * i + 1] = u[i * step];
			}
		}
	}
	if (dst != NULL)
		(*env)->ReleasePrimitiveArrayCritical(env, dstArray, dst, 0);
	if (src != NULL)
		(*env)->ReleasePrimitiveArrayCritical(env, srcArray, src, JNI_ABORT);
}
