#version 330

#ifndef IS_GUI
#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;

out float sphericalVertexDistance;
out float cylindricalVertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    sphericalVertexDistance = fog_spherical_distance(Position);
    cylindricalVertexDistance = fog_cylindrical_distance(Position);
    vertexColor = Color;
    texCoord0 = UV0;
}
#else
#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>
#moj_import <minecraft:globals.glsl>

#define HH_OFFSET float(%BOSSBAR_OFFSET%)

in vec3 Position;
in vec4 Color;
in vec2 UV0;

uniform sampler2D Sampler0;

out float sphericalVertexDistance;
out float cylindricalVertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
out vec2 texCoord1;
out vec2 texCoord2;
out vec3 minimapCarrierPosition;
out float minimap;
out float minimapShape;
out float keepEdges;
out float frameStyle;
out float frameThickness;
out float colorProfile;
out float transition;
out float fullscreenMinimap;
out float sx;
out float sy;
flat out int egKind;
flat out int egVariant;
flat out int egAlias;
flat out int egBundleLength;
out vec4 egColor;
out vec2 egCellMin;
out vec2 egCellMax;
out vec4 egCanvas;
flat out ivec4 egSettings;
out float egFade;
out float gpsClock;
flat out ivec4 egSprite;
out vec4 egMotion;
out vec4 egColor2;
out vec4 egColor3;
flat out int gpsActive;
out vec4 gpsAngles;
out vec2 gpsLocal;

float get_id(float value) {
    return value;
}

void main() {
    vec3 pos = Position;
    vec2 guiSize = ScreenSize;
    int guiScale = 1;
    vec2 scale = vec2(1.0);
    int xOffset = 0;
    int yOffset = 0;
    float layer = 0.0;
    bool outlined = false;
    float id = get_id((round(HH_OFFSET - Position.y)) * -1.0);
    if (id > 99.0 && id < 500.0 && Color.a != 0.0) {
        switch (int(id)) {
%POSITIONS%
            default:
                break;
        }
        pos.xy += vec2(xOffset, yOffset);
        pos.z += layer;
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    sphericalVertexDistance = fog_spherical_distance(pos);
    cylindricalVertexDistance = fog_cylindrical_distance(pos);
    vertexColor = Color;
    texCoord0 = UV0;
    texCoord1 = vec2(0);
    texCoord2 = vec2(0);
    minimapCarrierPosition = vec3(0);
    minimap = float(0);
    minimapShape = float(0);
    keepEdges = float(0);
    frameStyle = float(0);
    frameThickness = float(0);
    colorProfile = float(0);
    transition = float(0);
    fullscreenMinimap = float(0);
    sx = float(0);
    sy = float(0);
    egKind = int(0);
    egVariant = int(0);
    egAlias = int(0);
    egBundleLength = int(0);
    egColor = vec4(0);
    egCellMin = vec2(0);
    egCellMax = vec2(0);
    egCanvas = vec4(0);
    egSettings = ivec4(0);
    egFade = float(0);
    gpsClock = float(0);
    egSprite = ivec4(0);
    egMotion = vec4(0);
    egColor2 = vec4(0);
    egColor3 = vec4(0);
    gpsActive = int(0);
    gpsAngles = vec4(0);
    gpsLocal = vec2(0);
}
#endif
