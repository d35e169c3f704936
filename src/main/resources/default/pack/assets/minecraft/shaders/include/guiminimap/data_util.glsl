// GUI minimap data helpers (placeholder)
#define ENO_CAMERA_TERRAIN
int egDecode(vec4 color) {
    return int(color.r * 255.0);
}
