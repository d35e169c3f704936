// Legacy GPS cursor (placeholder: no shift)
float enoLegacyGpsCursor(vec3 position, vec2 uv, vec4 color) {
    return 0.0;
}
