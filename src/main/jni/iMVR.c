/*
 * Native side of VideoView: InitDecoder, DecoderNal and UninitDecoder.
 * Decoding is handed to libavcodec's H.264 decoder, scaling to libswscale.
 * Each worker thread of VideoView runs its own decoder, so the state is thread-local.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define OUT_WIDTH 240
#define OUT_HEIGHT 144

static _Thread_local AVCodecContext *context;
static _Thread_local AVFrame *frame;
static _Thread_local AVPacket *packet;
static _Thread_local struct SwsContext *scaler;

JNIEXPORT jint JNICALL Java_iMVR_com_VideoView_InitDecoder(JNIEnv *env, jobject thiz)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	context = avcodec_alloc_context3(codec);
	if (context == NULL || avcodec_open2(context, codec, NULL) < 0)
		return -1;
	frame = av_frame_alloc();
	packet = av_packet_alloc();
	return 0;
}

/* Decodes one unit, start code included; returns 1 when a picture went into out, else 0. */
JNIEXPORT jint JNICALL Java_iMVR_com_VideoView_DecoderNal(JNIEnv *env, jobject thiz,
		jbyteArray in, jint insize, jbyteArray out)
{
	int got = 0;
	if (context == NULL || insize <= 0 || av_new_packet(packet, insize) < 0)
		return 0;
	(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *) packet->data);
	if (avcodec_send_packet(context, packet) >= 0) {
		while (avcodec_receive_frame(context, frame) == 0) {
			uint8_t *dst[4] = { NULL };
			int stride[4] = { OUT_WIDTH * 2 };
			scaler = sws_getCachedContext(scaler, frame->width, frame->height, frame->format,
					OUT_WIDTH, OUT_HEIGHT, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
			dst[0] = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, out, NULL);
			sws_scale(scaler, (const uint8_t * const *) frame->data, frame->linesize, 0,
					frame->height, dst, stride);
			(*env)->ReleasePrimitiveArrayCritical(env, out, dst[0], 0);
			got = 1;
		}
	}
	av_packet_unref(packet);
	return got;
}

JNIEXPORT jint JNICALL Java_iMVR_com_VideoView_UninitDecoder(JNIEnv *env, jobject thiz)
{
	sws_freeContext(scaler);
	scaler = NULL;
	av_packet_free(&packet);
	av_frame_free(&frame);
	avcodec_free_context(&context);
	return 0;
}
