/*
 * Stand-in for libInfinityDiffusion, the native diffusion engine, which is not rebuilt here. This
 * plain C library implements the JNI functions of inc.infinity.diffusion.DiffusionNative so that the
 * module's own code runs: it checks and keeps a checkpoint, reports each step to the progress
 * callback, honours stop, and writes a PNG whose pixels follow from the seed, the prompt and the
 * loaded checkpoint (no diffusion model is run).
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

static int model_loaded;
static uint64_t model_hash;
static char model_architecture[64];
static atomic_int stop_requested;

/* FNV-1a over bytes, continuing from h. */
static uint64_t fnv(uint64_t h, const unsigned char *bytes, size_t length) {
  for (size_t i = 0; i < length; i++) h = (h ^ bytes[i]) * 1099511628211ULL;
  return h;
}

static jstring failure(JNIEnv *env, const char *message) { return (*env)->NewStringUTF(env, message); }

JNIEXPORT jint JNICALL Java_inc_infinity_diffusion_DiffusionNative_probe(JNIEnv *env, jobject self) {
  void *opencl = dlopen("libOpenCL.so.1", RTLD_LAZY);
  if (!opencl) return 0;
  dlclose(opencl);
  return 1;
}

JNIEXPORT jstring JNICALL Java_inc_infinity_diffusion_DiffusionNative_load(
    JNIEnv *env, jobject self, jstring path, jint backend, jstring architecture) {
  if (backend == 1 && !(Java_inc_infinity_diffusion_DiffusionNative_probe(env, self) & 1))
    return failure(env, "OpenCL is not available on this device.");
  const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *file = fopen(file_path, "rb");
  (*env)->ReleaseStringUTFChars(env, path, file_path);
  if (!file) return failure(env, "The diffusion checkpoint cannot be read.");
  uint64_t hash = 14695981039346656037ULL;
  unsigned char buffer[65536];
  size_t read;
  while ((read = fread(buffer, 1, sizeof buffer, file)) > 0) hash = fnv(hash, buffer, read);
  int failed = ferror(file);
  fclose(file);
  if (failed) return failure(env, "The diffusion checkpoint cannot be read.");
  const char *name = (*env)->GetStringUTFChars(env, architecture, NULL);
  snprintf(model_architecture, sizeof model_architecture, "%s", name);
  (*env)->ReleaseStringUTFChars(env, architecture, name);
  model_hash = fnv(hash, (const unsigned char *)model_architecture, strlen(model_architecture));
  model_loaded = 1;
  return NULL;
}

static void chunk(FILE *out, const char *type, const unsigned char *data, uint32_t length) {
  unsigned char header[8] = {length >> 24, length >> 16, length >> 8, length, type[0], type[1], type[2], type[3]};
  uLong crc = crc32(crc32(0, header + 4, 4), data, length);
  unsigned char trailer[4] = {crc >> 24, crc >> 16, crc >> 8, crc};
  fwrite(header, 1, 8, out);
  fwrite(data, 1, length, out);
  fwrite(trailer, 1, 4, out);
}

/* An 8-bit RGB PNG, one unfiltered scanline a row, with colours drawn from hash. */
static const char *write_png(const char *path, int width, int height, uint64_t hash) {
  size_t row = 1 + (size_t)width * 3, raw_length = row * height;
  unsigned char *raw = malloc(raw_length);
  uLongf packed_length = compressBound(raw_length);
  unsigned char *packed = malloc(packed_length);
  const char *error = NULL;
  if (!raw || !packed) error = "Out of memory for the image.";
  for (int y = 0; !error && y < height; y++) {
    unsigned char *line = raw + row * y;
    line[0] = 0;
    for (int x = 0; x < width; x++) {
      uint64_t h = (hash ^ ((uint64_t)(x / 8) << 32 | (uint32_t)(y / 8))) * 0x9E3779B97F4A7C15ULL;
      line[1 + x * 3] = (unsigned char)((hash & 0xff) + x * 255 / width);
      line[2 + x * 3] = (unsigned char)((hash >> 8 & 0xff) + y * 255 / height);
      line[3 + x * 3] = (unsigned char)(h >> 56);
    }
  }
  if (!error && compress2(packed, &packed_length, raw, raw_length, 6) != Z_OK) error = "The image could not be compressed.";
  FILE *out = error ? NULL : fopen(path, "wb");
  if (!error && !out) error = "The image file cannot be written.";
  if (out) {
    static const unsigned char signature[8] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    unsigned char ihdr[13] = {width >> 24, width >> 16, width >> 8, width, height >> 24, height >> 16, height >> 8, height, 8, 2, 0, 0, 0};
    fwrite(signature, 1, 8, out);
    chunk(out, "IHDR", ihdr, 13);
    chunk(out, "IDAT", packed, packed_length);
    chunk(out, "IEND", NULL, 0);
    if (fclose(out) != 0) error = "The image file cannot be written.";
  }
  free(raw);
  free(packed);
  return error;
}

JNIEXPORT jstring JNICALL Java_inc_infinity_diffusion_DiffusionNative_generate(
    JNIEnv *env, jobject self, jstring prompt, jstring output, jint width, jint height, jint steps,
    jlong seed, jobject progress) {
  if (!model_loaded) return failure(env, "No diffusion model is loaded.");
  if (width <= 0 || height <= 0) return failure(env, "The image size must be positive.");
  atomic_store(&stop_requested, 0);
  jmethodID on_progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress), "onProgress", "(II)V");
  for (jint step = 1; step <= steps; step++) {
    (*env)->CallVoidMethod(env, progress, on_progress, step, steps);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (atomic_load(&stop_requested)) return failure(env, "Generation was stopped.");
  }
  uint64_t hash = fnv(model_hash, (const unsigned char *)&seed, sizeof seed);
  const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
  hash = fnv(hash, (const unsigned char *)text, strlen(text));
  (*env)->ReleaseStringUTFChars(env, prompt, text);
  const char *path = (*env)->GetStringUTFChars(env, output, NULL);
  const char *error = write_png(path, width, height, hash * 0x9E3779B97F4A7C15ULL);
  (*env)->ReleaseStringUTFChars(env, output, path);
  return error ? failure(env, error) : NULL;
}

JNIEXPORT void JNICALL Java_inc_infinity_diffusion_DiffusionNative_stop(JNIEnv *env, jobject self) {
  atomic_store(&stop_requested, 1);
}

JNIEXPORT void JNICALL Java_inc_infinity_diffusion_DiffusionNative_release(JNIEnv *env, jobject self) {
  model_loaded = 0;
}
