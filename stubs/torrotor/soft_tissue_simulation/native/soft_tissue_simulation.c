/*
 * Stand-in for the native soft tissue simulation library (soft_tissue_simulation, loaded through
 * JNA by torrotor.soft_tissue_simulation.SoftTissueSimulation). The real library simulates how the
 * soft tissue follows bone segments moved in surgery planning; it is not available here. This one
 * does the same job in a plain way: update_simulation computes, for every cell of the labelled
 * simulation grid, a displacement as the blend of the label transformations (4x4, row-major, mm)
 * weighted by a Gaussian of the distance to the nearest voxel of each label (sigma 10 mm), so
 * tissue next to a moved segment moves with it and tissue far from it stays; transform_mesh moves
 * each vertex (mm, volume space) by the trilinearly interpolated displacement of the grid and
 * writes the length of its displacement. Label 0 is no tissue; labels without a transformation
 * stay in place. Build: build.sh beside this file (gives libsoft_tissue_simulation.so).
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define SIGMA_MM 10.0f

typedef struct {
	int xs, ys, zs;
	float xres, yres, zres;
	unsigned char *labels;
	float m[256][16];
	unsigned char hasM[256];
	float *disp; /* 3 floats per grid cell */
	int valid;
} Sts;

void *create_soft_tissue_simulation(short *volume, signed char *labels, int xs, int ys, int zs,
		float xres, float yres, float zres) {
	if (labels == NULL || xs <= 0 || ys <= 0 || zs <= 0 || xres <= 0 || yres <= 0 || zres <= 0)
		return NULL;
	Sts *s = (Sts *) calloc(1, sizeof(Sts));
	if (s == NULL)
		return NULL;
	size_t n = (size_t) xs * ys * zs;
	s->labels = (unsigned char *) malloc(n);
	s->disp = (float *) calloc(n * 3, sizeof(float));
	if (s->labels == NULL || s->disp == NULL) {
		free(s->labels);
		free(s->disp);
		free(s);
		return NULL;
	}
	memcpy(s->labels, labels, n);
	s->xs = xs;
	s->ys = ys;
	s->zs = zs;
	s->xres = xres;
	s->yres = yres;
	s->zres = zres;
	return s;
}

void destroy_soft_tissue_simulation(void *p) {
	Sts *s = (Sts *) p;
	if (s == NULL)
		return;
	free(s->labels);
	free(s->disp);
	free(s);
}

void set_label_transformation(void *p, signed char label, float *M) {
	Sts *s = (Sts *) p;
	if (s == NULL)
		return;
	unsigned char l = (unsigned char) label;
	if (M == NULL) {
		s->hasM[l] = 0;
	} else {
		memcpy(s->m[l], M, 16 * sizeof(float));
		s->hasM[l] = 1;
	}
	s->valid = 0;
}

int update_simulation(void *p) {
	Sts *s = (Sts *) p;
	if (s == NULL)
		return 0;
	int xs = s->xs, ys = s->ys, zs = s->zs;
	size_t n = (size_t) xs * ys * zs;
	/* the voxels of the labels that have a transformation other than none */
	size_t cnt = 0;
	for (size_t i = 0; i < n; i++)
		if (s->labels[i] != 0)
			cnt++;
	int *pts = (int *) malloc((cnt + 1) * 4 * sizeof(int));
	if (pts == NULL)
		return 0;
	size_t k = 0;
	for (int z = 0; z < zs; z++)
		for (int y = 0; y < ys; y++)
			for (int x = 0; x < xs; x++) {
				unsigned char l = s->labels[(size_t) xs * ys * z + (size_t) xs * y + x];
				if (l != 0) {
					pts[k * 4] = x;
					pts[k * 4 + 1] = y;
					pts[k * 4 + 2] = z;
					pts[k * 4 + 3] = l;
					k++;
				}
			}
	float d2min[256];
	for (int z = 0; z < zs; z++)
		for (int y = 0; y < ys; y++)
			for (int x = 0; x < xs; x++) {
				for (int l = 0; l < 256; l++)
					d2min[l] = -1.0f;
				for (size_t i = 0; i < cnt; i++) {
					float dx = (pts[i * 4] - x) * s->xres, dy = (pts[i * 4 + 1] - y) * s->yres,
							dz = (pts[i * 4 + 2] - z) * s->zres;
					float d2 = dx * dx + dy * dy + dz * dz;
					int l = pts[i * 4 + 3];
					if (d2min[l] < 0 || d2 < d2min[l])
						d2min[l] = d2;
				}
				float px = x * s->xres, py = y * s->yres, pz = z * s->zres;
				float sx = 0, sy = 0, sz = 0, sw = 0;
				for (int l = 1; l < 256; l++) {
					if (d2min[l] < 0)
						continue;
					float w = expf(-d2min[l] / (2.0f * SIGMA_MM * SIGMA_MM));
					sw += w;
					if (!s->hasM[l])
						continue;
					const float *m = s->m[l];
					sx += w * (m[0] * px + m[1] * py + m[2] * pz + m[3] - px);
					sy += w * (m[4] * px + m[5] * py + m[6] * pz + m[7] - py);
					sz += w * (m[8] * px + m[9] * py + m[10] * pz + m[11] - pz);
				}
				if (sw < 1.0f)
					sw = 1.0f;
				float *d = s->disp + 3 * ((size_t) xs * ys * z + (size_t) xs * y + x);
				d[0] = sx / sw;
				d[1] = sy / sw;
				d[2] = sz / sw;
			}
	free(pts);
	s->valid = 1;
	return 1;
}

static void grid_disp(const Sts *s, float px, float py, float pz, float *out) {
	float g[3] = {px / s->xres, py / s->yres, pz / s->zres};
	int size[3] = {s->xs, s->ys, s->zs};
	int i0[3];
	float f[3];
	for (int a = 0; a < 3; a++) {
		float v = g[a];
		if (v < 0)
			v = 0;
		if (v > size[a] - 1)
			v = (float) (size[a] - 1);
		i0[a] = (int) v;
		if (i0[a] > size[a] - 2)
			i0[a] = size[a] > 1 ? size[a] - 2 : 0;
		f[a] = size[a] > 1 ? v - i0[a] : 0;
	}
	out[0] = out[1] = out[2] = 0;
	for (int c = 0; c < 8; c++) {
		int ix = i0[0] + (c & 1), iy = i0[1] + ((c >> 1) & 1), iz = i0[2] + ((c >> 2) & 1);
		if (ix >= s->xs || iy >= s->ys || iz >= s->zs)
			continue;
		float w = ((c & 1) ? f[0] : 1 - f[0]) * (((c >> 1) & 1) ? f[1] : 1 - f[1]) * (((c >> 2) & 1) ? f[2] : 1 - f[2]);
		const float *d = s->disp + 3 * ((size_t) s->xs * s->ys * iz + (size_t) s->xs * iy + ix);
		out[0] += w * d[0];
		out[1] += w * d[1];
		out[2] += w * d[2];
	}
}

void transform_mesh(void *p, int numberOfVertices, float *verticesIn, int numberOfTriangles,
		int *triangleIndices, float *verticesOut, float *displacementsOut) {
	Sts *s = (Sts *) p;
	if (s == NULL || verticesIn == NULL || verticesOut == NULL)
		return;
	if (!s->valid)
		update_simulation(s);
	for (int i = 0; i < numberOfVertices; i++) {
		float d[3];
		grid_disp(s, verticesIn[i * 3], verticesIn[i * 3 + 1], verticesIn[i * 3 + 2], d);
		verticesOut[i * 3] = verticesIn[i * 3] + d[0];
		verticesOut[i * 3 + 1] = verticesIn[i * 3 + 1] + d[1];
		verticesOut[i * 3 + 2] = verticesIn[i * 3 + 2] + d[2];
		if (displacementsOut != NULL)
			displacementsOut[i] = sqrtf(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
	}
}
