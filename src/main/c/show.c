/* Native library "show" for com.norromex.libgif.NativeDecoder: the file encoding the app stores
 * sounds in (each byte XOR key[i % keylen] XOR 0x5A, so decoding is the same operation) and
 * WAV to MP3 with LAME. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

static void xorFile(JNIEnv *env, jstring src, jstring dst, jbyteArray key)
{
	const char *s = (*env)->GetStringUTFChars(env, src, NULL);
	const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
	jsize klen = (*env)->GetArrayLength(env, key);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	FILE *in = fopen(s, "rb");
	FILE *out = in ? fopen(d, "wb") : NULL;
	if (out) {
		unsigned char buf[8192];
		size_t n, j;
		long i = 0;
		while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
			for (j = 0; j < n; j++, i++)
				buf[j] ^= (klen ? (unsigned char)k[i % klen] : 0) ^ 0x5A;
			fwrite(buf, 1, n, out);
		}
		fclose(out);
	}
	if (in)
		fclose(in);
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, src, s);
	(*env)->ReleaseStringUTFChars(env, dst, d);
}

JNIEXPORT void JNICALL Java_com_norromex_libgif_NativeDecoder_encodeFile(JNIEnv *env, jobject obj,
		jstring src, jstring dst, jbyteArray key)
{
	xorFile(env, src, dst, key);
}

JNIEXPORT void JNICALL Java_com_norromex_libgif_NativeDecoder_decodeFile(JNIEnv *env, jobject obj,
		jstring src, jstring dst, jbyteArray key)
{
	xorFile(env, src, dst, key);
}

static unsigned le(const unsigned char *p, int n)
{
	unsigned v = 0;
	while (n--)
		v = (v << 8) | p[n];
	return v;
}

/* Reads the RIFF chunks up to "data"; returns the data size, or 0 when it is not 16-bit PCM. */
static unsigned wavHeader(FILE *f, int *channels, int *rate)
{
	unsigned char h[16];
	unsigned size;
	*channels = 0;
	if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4))
		return 0;
	while (fread(h, 1, 8, f) == 8) {
		size = le(h + 4, 4);
		if (!memcmp(h, "data", 4))
			return *channels ? size : 0;
		if (!memcmp(h, "fmt ", 4) && size >= 16) {
			if (fread(h, 1, 16, f) != 16)
				return 0;
			if (le(h, 2) != 1 || le(h + 14, 2) != 16)
				return 0;
			*channels = le(h + 2, 2);
			*rate = le(h + 4, 4);
			size -= 16;
		}
		if (fseek(f, size + (size & 1), SEEK_CUR))
			return 0;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norromex_libgif_NativeDecoder_toMp3(JNIEnv *env, jclass cls,
		jstring wav, jstring mp3)
{
	const char *w = (*env)->GetStringUTFChars(env, wav, NULL);
	const char *m = (*env)->GetStringUTFChars(env, mp3, NULL);
	FILE *in = fopen(w, "rb"), *out = NULL;
	int channels, rate = 0, ret = -1, n;
	unsigned left = in ? wavHeader(in, &channels, &rate) : 0;
	lame_global_flags *gf = NULL;
	short pcm[8192];
	unsigned char buf[8192 * 5 / 4 + 7200];

	if (left && (channels == 1 || channels == 2) && (out = fopen(m, "wb")) && (gf = lame_init())) {
		lame_set_num_channels(gf, channels);
		lame_set_in_samplerate(gf, rate);
		if (channels == 1)
			lame_set_mode(gf, MONO);
		if (lame_init_params(gf) >= 0) {
			ret = 0;
			while (left > 0 && (n = fread(pcm, 2 * channels, 8192 / channels, in)) > 0) {
				left = left > (unsigned)n * 2 * channels ? left - n * 2 * channels : 0;
				n = channels == 1 ? lame_encode_buffer(gf, pcm, pcm, n, buf, sizeof buf)
						: lame_encode_buffer_interleaved(gf, pcm, n, buf, sizeof buf);
				if (n < 0) {
					ret = -2;
					break;
				}
				fwrite(buf, 1, n, out);
			}
			n = lame_encode_flush(gf, buf, sizeof buf);
			if (n > 0)
				fwrite(buf, 1, n, out);
		}
	}
	if (gf)
		lame_close(gf);
	if (out)
		fclose(out);
	if (in)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, wav, w);
	(*env)->ReleaseStringUTFChars(env, mp3, m);
	return ret;
}
