// minimap fragment helpers (placeholder)
