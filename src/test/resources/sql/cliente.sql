-- a client loaded from the class path
INSERT INTO cliente (id, nombre) VALUES (8, 'Recurso')
