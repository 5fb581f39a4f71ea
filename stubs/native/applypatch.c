/*
 * Stand-in for the native library applypatch, which no registry serves.
 * DownloadComponentService.upgradeByPatch(oldfile, newfile, patchfile, oldmd5, newmd5, ignoreForce)
 * applies the bsdiff patch in patchfile to oldfile through Debian's bspatch (package bsdiff) and
 * answers whether newfile was made. The caller checks the MD5s before and after.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

JNIEXPORT jboolean JNICALL Java_com_galtenor_open_DownloadComponentService_upgradeByPatch(
		JNIEnv *env, jobject self, jstring oldfile, jstring newfile, jstring patchfile,
		jstring oldmd5, jstring newmd5, jint ignoreForce) {
	const char *oldPath = (*env)->GetStringUTFChars(env, oldfile, NULL);
	const char *newPath = (*env)->GetStringUTFChars(env, newfile, NULL);
	const char *patchPath = (*env)->GetStringUTFChars(env, patchfile, NULL);
	char *argv[] = { "bspatch", (char *) oldPath, (char *) newPath, (char *) patchPath, NULL };
	pid_t pid;
	int status = -1;
	int made = 0;
	if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid) {
		made = WIFEXITED(status) && WEXITSTATUS(status) == 0 && access(newPath, F_OK) == 0;
	}
	(*env)->ReleaseStringUTFChars(env, oldfile, oldPath);
	(*env)->ReleaseStringUTFChars(env, newfile, newPath);
	(*env)->ReleaseStringUTFChars(env, patchfile, patchPath);
	return made ? JNI_TRUE : JNI_FALSE;
}
