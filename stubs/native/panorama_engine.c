/*
 * Stand-in for the closed native panorama engine (libPanoramaEngine.so) behind
 * com.rensabex.PanoramaEngine. It does not stitch: each accepted NV21 frame gives
 * its centre strip (a quarter of the width), the strips are laid side by side,
 * the chosen effect is applied and the result is written as a JPEG through
 * Debian's libjpeg. Handles are table slots (1..MAX_HANDLES), not pointers.
 *
 * Effect ids follow com.effect.EffectUtil: 0 none, 1 grey, 2 sepia, 3 negative.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>

#define FORMAT_NV21   4115
#define RESULT_NEW    4097
#define RESULT_ERROR  4098
#define RESULT_SAME   0
#define MAX_HANDLES   8

typedef struct {
	int used;
	int width, height, skipFrame, flip, effect;
	int stripWidth, frames;
	unsigned char *lastY;   /* luma of the last accepted frame */
	unsigned char *strips;  /* RGB, frames * height * stripWidth * 3 */
} Engine;

static Engine engines[MAX_HANDLES];

static Engine *get(jint handle)
{
	if (handle < 1 || handle > MAX_HANDLES || !engines[handle - 1].used)
		return NULL;
	return &engines[handle - 1];
}

static unsigned char clamp(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_create(JNIEnv *env, jclass cls,
		jint type, jint width, jint height, jint skipFrame, jstring dir)
{
	int i;
	if (type != FORMAT_NV21 || width < 2 || height < 2 || (width & 1) || (height & 1))
		return 0;
	for (i = 0; i < MAX_HANDLES; i++)
	{
		if (!engines[i].used)
		{
			Engine *e = &engines[i];
			memset(e, 0, sizeof(*e));
			e->lastY = malloc((size_t)width * height);
			if (e->lastY == NULL)
				return 0;
			e->used = 1;
			e->width = width;
			e->height = height;
			e->skipFrame = skipFrame;
			e->stripWidth = (width / 4) & ~1;
			if (e->stripWidth < 2)
				e->stripWidth = 2;
			return i + 1;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_release(JNIEnv *env, jclass cls, jint handle)
{
	Engine *e = get(handle);
	if (e == NULL)
		return RESULT_ERROR;
	free(e->lastY);
	free(e->strips);
	memset(e, 0, sizeof(*e));
	return 0;
}

/* Converts the centre strip of an NV21 frame to RGB at the end of the strip store. */
static void addStrip(Engine *e, const unsigned char *nv21, unsigned char *out)
{
	int w = e->width, h = e->height, sw = e->stripWidth;
	int x0 = ((w - sw) / 2) & ~1;
	const unsigned char *vu = nv21 + (size_t)w * h;
	int x, y;
	for (y = 0; y < h; y++)
	{
		for (x = 0; x < sw; x++)
		{
			int Y = nv21[(size_t)y * w + x0 + x];
			const unsigned char *p = vu + (size_t)(y / 2) * w + ((x0 + x) & ~1);
			int V = p[0] - 128, U = p[1] - 128;
			unsigned char *o = out + ((size_t)y * sw + x) * 3;
			o[0] = clamp(Y + ((359 * V) >> 8));
			o[1] = clamp(Y - ((88 * U + 183 * V) >> 8));
			o[2] = clamp(Y + ((454 * U) >> 8));
		}
	}
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_preProcessB(JNIEnv *env, jclass cls,
		jint handle, jbyteArray data)
{
	Engine *e = get(handle);
	size_t ySize, frameSize, stripSize;
	jbyte *bytes;
	unsigned char *strips;
	int result = RESULT_SAME;
	if (e == NULL || data == NULL)
		return RESULT_ERROR;
	ySize = (size_t)e->width * e->height;
	frameSize = ySize * 3 / 2;
	if ((size_t)(*env)->GetArrayLength(env, data) < frameSize)
		return RESULT_ERROR;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL)
		return RESULT_ERROR;
	if (e->frames == 0 || memcmp(e->lastY, bytes, ySize) != 0)
	{
		stripSize = (size_t)e->stripWidth * e->height * 3;
		strips = realloc(e->strips, stripSize * (e->frames + 1));
		if (strips == NULL)
			result = RESULT_ERROR;
		else
		{
			e->strips = strips;
			addStrip(e, (unsigned char *)bytes, strips + stripSize * e->frames);
			memcpy(e->lastY, bytes, ySize);
			e->frames++;
			result = RESULT_NEW;
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return result;
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_getDirection(JNIEnv *env, jclass cls, jint handle)
{
	Engine *e = get(handle);
	return (e != NULL && e->frames > 0) ? 3 : 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_setFlip(JNIEnv *env, jclass cls, jint handle, jint mode)
{
	Engine *e = get(handle);
	if (e == NULL)
		return RESULT_ERROR;
	e->flip = mode;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_setSkipFrame(JNIEnv *env, jclass cls, jint handle, jint skip)
{
	Engine *e = get(handle);
	if (e == NULL)
		return RESULT_ERROR;
	e->skipFrame = skip;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_getEffect(JNIEnv *env, jclass cls, jint handle, jint id)
{
	Engine *e = get(handle);
	if (e == NULL)
		return RESULT_ERROR;
	e->effect = id;
	return 0;
}

/* Applies effect 1 grey, 2 sepia, 3 negative to one RGB row; other ids leave it. */
static void applyEffect(int effect, unsigned char *row, int width)
{
	int x;
	for (x = 0; x < width; x++, row += 3)
	{
		int r = row[0], g = row[1], b = row[2];
		int grey = (77 * r + 150 * g + 29 * b) >> 8;
		switch (effect)
		{
			case 1:
				row[0] = row[1] = row[2] = grey;
				break;
			case 2:
				row[0] = clamp((101 * r + 197 * g + 48 * b) >> 8);
				row[1] = clamp((89 * r + 176 * g + 43 * b) >> 8);
				row[2] = clamp((70 * r + 137 * g + 34 * b) >> 8);
				break;
			case 3:
				row[0] = 255 - r;
				row[1] = 255 - g;
				row[2] = 255 - b;
				break;
		}
	}
}

struct jpegError {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

/* libjpeg's default error handler exits the process; jump back instead. */
static void onJpegError(j_common_ptr cinfo)
{
	longjmp(((struct jpegError *)cinfo->err)->jump, 1);
}

/* Writes the strips side by side; the third argument is not used (quality is 90). */
JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_wholeProcessS(JNIEnv *env, jclass cls,
		jint handle, jstring fileName, jint direction)
{
	Engine *e = get(handle);
	struct jpeg_compress_struct cinfo;
	struct jpegError err;
	const char *path;
	FILE *volatile file = NULL;
	unsigned char *volatile row = NULL;
	int sw, width, y, f;
	volatile int result = RESULT_ERROR;
	if (e == NULL || e->frames == 0 || fileName == NULL)
		return RESULT_ERROR;
	sw = e->stripWidth;
	width = sw * e->frames;
	path = (*env)->GetStringUTFChars(env, fileName, NULL);
	if (path == NULL)
		return RESULT_ERROR;
	file = fopen(path, "wb");
	row = malloc((size_t)width * 3);
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = onJpegError;
	jpeg_create_compress(&cinfo);
	if (file != NULL && row != NULL && !setjmp(err.jump))
	{
		jpeg_stdio_dest(&cinfo, file);
		cinfo.image_width = width;
		cinfo.image_height = e->height;
		cinfo.input_components = 3;
		cinfo.in_color_space = JCS_RGB;
		jpeg_set_defaults(&cinfo);
		jpeg_set_quality(&cinfo, 90, TRUE);
		jpeg_start_compress(&cinfo, TRUE);
		for (y = 0; y < e->height; y++)
		{
			JSAMPROW rows[1];
			for (f = 0; f < e->frames; f++)
				memcpy(row + (size_t)f * sw * 3,
					e->strips + (((size_t)f * e->height + y) * sw) * 3, (size_t)sw * 3);
			applyEffect(e->effect, row, width);
			rows[0] = row;
			jpeg_write_scanlines(&cinfo, rows, 1);
		}
		jpeg_finish_compress(&cinfo);
		result = 0;
	}
	jpeg_destroy_compress(&cinfo);
	free(row);
	if (file != NULL && fclose(file) != 0)
		result = RESULT_ERROR;
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return result;
}
