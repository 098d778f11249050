/*
 * Stand-in for libloader.so, the maker's native loader behind
 * com.belnenex.libloader.libloader.un7zip(String filePath, String outDir).
 * A small working replacement: it extracts the 7z archive at filePath into
 * outDir with libarchive, and returns 1 on success, 0 on failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include <archive.h>
#include <archive_entry.h>

/* outDir joined with an entry's name: a malloc'd string. */
static char *join_path(const char *dir, const char *name)
{
	size_t len = strlen(dir);
	char *path = malloc(len + strlen(name) + 2);

	if (path == NULL)
		return NULL;
	strcpy(path, dir);
	if (len == 0 || dir[len - 1] != '/')
		strcat(path, "/");
	while (*name == '/')
		name++;
	strcat(path, name);
	return path;
}

/* Copies the data of the current entry from in to out. */
static int copy_data(struct archive *in, struct archive *out)
{
	const void *buf;
	size_t size;
	la_int64_t offset;
	int r;

	for (;;) {
		r = archive_read_data_block(in, &buf, &size, &offset);
		if (r == ARCHIVE_EOF)
			return ARCHIVE_OK;
		if (r < ARCHIVE_WARN)
			return r;
		if (archive_write_data_block(out, buf, size, offset) < ARCHIVE_WARN)
			return ARCHIVE_FATAL;
	}
}

static int extract(const char *file, const char *dir)
{
	struct archive *in = archive_read_new();
	struct archive *out = archive_write_disk_new();
	struct archive_entry *entry;
	int ok = 0;
	int r;

	if (in == NULL || out == NULL)
		goto done;
	archive_read_support_format_7zip(in);
	archive_read_support_filter_all(in);
	/* A library that is loaded must be replaced, not rewritten in place. */
	archive_write_disk_set_options(out, ARCHIVE_EXTRACT_TIME
			| ARCHIVE_EXTRACT_PERM | ARCHIVE_EXTRACT_UNLINK);
	if (archive_read_open_filename(in, file, 10240) != ARCHIVE_OK)
		goto done;

	for (;;) {
		char *path;

		r = archive_read_next_header(in, &entry);
		if (r == ARCHIVE_EOF) {
			ok = 1;
			break;
		}
		if (r < ARCHIVE_WARN)
			break;

		path = join_path(dir, archive_entry_pathname(entry));
		if (path == NULL)
			break;
		archive_entry_copy_pathname(entry, path);
		free(path);

		if (archive_write_header(out, entry) < ARCHIVE_WARN)
			break;
		if (archive_entry_size(entry) > 0 && copy_data(in, out) != ARCHIVE_OK)
			break;
		if (archive_write_finish_entry(out) < ARCHIVE_WARN)
			break;
	}

done:
	if (in != NULL) {
		archive_read_close(in);
		archive_read_free(in);
	}
	if (out != NULL) {
		if (archive_write_close(out) != ARCHIVE_OK)
			ok = 0;
		archive_write_free(out);
	}
	return ok;
}

JNIEXPORT jint JNICALL Java_com_belnenex_libloader_libloader_un7zip(JNIEnv *env,
		jclass clazz, jstring filePath, jstring outDir)
{
	const char *file;
	const char *dir;
	int ok = 0;

	if (filePath == NULL || outDir == NULL)
		return 0;
	file = (*env)->GetStringUTFChars(env, filePath, NULL);
	dir = (*env)->GetStringUTFChars(env, outDir, NULL);
	if (file != NULL && dir != NULL)
		ok = extract(file, dir);
	if (file != NULL)
		(*env)->ReleaseStringUTFChars(env, filePath, file);
	if (dir != NULL)
		(*env)->ReleaseStringUTFChars(env, outDir, dir);
	return ok ? 1 : 0;
}
