// GUI minimap fragment stage (placeholder)
discard;
