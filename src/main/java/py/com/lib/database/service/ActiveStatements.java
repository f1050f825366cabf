package py.com.lib.database.service;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import py.com.lib.database.connection.ConnectionManager;
import py.com.lib.util.log.Errors;
import py.com.lib.util.utilities.Factory;

/**
 * Esta clase reune todas las consultas que se ejecutan y permite cancelar todas
 * de una sola vez, solo tienen que estar relacionados a la misma clave. La clave
 * puede ser cualquier objeto.
 */
public final class ActiveStatements {

    /**
     * Objeto usado en la sincronizacion.
     */
    private static final Object LOCK;

    /**
     * Almacena los <i>Statement</i> usados en una consulta a la base de datos.
     * Cada clave esta asociada a una cantidad de <i>Statement</i>.
     */
    private static Map<Object, Set<Statement>> statementsMap;

    static {
        // Every read and write of statementsMap and of the sets inside it in this class happens
        // inside synchronized(LOCK).
        LOCK = new Object();
        statementsMap = Factory.getHashMap();
    }

    private ActiveStatements() {

    }

    /**
     * Cancelar todos los <i>Statement</i> del conjunto de <i>Statement</i>
     * especificado por su clave.
     *
     * @param key Una clave para identificar a un conjunto de
     * <i>Statement</i>.
     */
    public static void cancelStatements(Object key) {
        synchronized (ActiveStatements.LOCK) {
            // The set is removed from the map before cancelling. A statement added later for the
            // same key starts a new set and is not touched by this call.
            Set<Statement> statementsSet = statementsMap.remove(key);
            if (statementsSet == null) {
                return;
            }

            Iterator<Statement> iterator = statementsSet.iterator();
            while (iterator.hasNext()) {
                Statement statement = iterator.next();
                // A failed cancel is logged and the loop goes on. The finally block drops the
                // statement from the set either way. Statements are only cancelled here, not
                // closed.
                try {
                    statement.cancel();
                } catch (SQLException exception) {
                    Errors.message(exception);
                } finally {
                    iterator.remove();
                    ActiveStatements.LOCK.notifyAll();
                }
            }
        }
    }

    /**
     * Cancelar todos los <i>Statement</i> del conjunto de <i>Statement</i>
     * de la clave por defecto, {@link ConnectionManager#getDefaultKey()}.
     */
    public static void cancelStatements() {
        // Same as cancelStatements(key), with the calling thread as key.
        Object key = ConnectionManager.getDefaultKey();
        synchronized (ActiveStatements.LOCK) {
            Set<Statement> statementsSet = statementsMap.remove(key);
            if (statementsSet == null) {
                return;
            }

            Iterator<Statement> iterator = statementsSet.iterator();
            while (iterator.hasNext()) {
                Statement statement = iterator.next();
                try {
                    statement.cancel();
                } catch (SQLException exception) {
                    Errors.message(exception);
                } finally {
                    iterator.remove();
                    ActiveStatements.LOCK.notifyAll();
                }
            }
        }
    }

    /**
     * Cancelar todos los conjuntos de <i>Statement</i>.
     */
    public static void cancelAll() {
        synchronized (ActiveStatements.LOCK) {
            // Cancels every statement of every key, then clear() empties the map once the loop
            // ends.
            Iterator<Set<Statement>> iteratorAll = statementsMap.values().iterator();
            while (iteratorAll.hasNext()) {
                Set<Statement> statementsSet = iteratorAll.next();
                Iterator<Statement> iterator = statementsSet.iterator();
                while (iterator.hasNext()) {
                    Statement statement = iterator.next();
                    try {
                        statement.cancel();
                    } catch (SQLException exception) {
                        Errors.message(exception);
                    } finally {
                        iterator.remove();
                    }
                }
            }
            statementsMap.clear();
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Agregar un <i>Statement</i> para la clave por defecto,
     * {@link ConnectionManager#getDefaultKey()}.
     *
     * @param statement El <i>Statement</i> a agregar.
     */
    public static void addStatement(Statement statement) {
        Object key = ConnectionManager.getDefaultKey();
        synchronized (ActiveStatements.LOCK) {
            Set<Statement> statementSet = statementsMap.get(key);
            if (statementSet == null) {
                statementSet = Factory.getHashSet();
                statementsMap.put(key, statementSet);
            }
            // By the Set contract a statement already present is not added twice, so one
            // removeStatement undoes any number of adds.
            statementSet.add(statement);
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Agregar un <i>Statement</i> para la clave especificada.
     *
     * @param key La clave.
     * @param statement El <i>Statement</i> a agregar.
     */
    public static void addStatement(Object key, Statement statement) {
        synchronized (ActiveStatements.LOCK) {
            Set<Statement> statementSet = statementsMap.get(key);
            if (statementSet == null) {
                statementSet = Factory.getHashSet();
                statementsMap.put(key, statementSet);
            }
            statementSet.add(statement);
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Remover el <i>Statement</i> especificado para la clave especificada.
     *
     * @param key La clave.
     * @param statement El <i>Statement</i> a remover.
     */
    public static void removeStatement(Object key, Statement statement) {
        synchronized (ActiveStatements.LOCK) {
            Set<Statement> statementSet = statementsMap.get(key);
            if (statementSet == null) {
                return;
            }

            statementSet.remove(statement);
            // Empty sets are dropped so that a key does not stay in the map once its last
            // statement is removed.
            if (statementSet.isEmpty()) {
                statementsMap.remove(key);
            }
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Remover el <i>Statement</i> especificado para la clave por defecto,
     * {@link ConnectionManager#getDefaultKey()}.
     *
     * @param statement El <i>Statement</i> a remover.
     */
    public static void removeStatement(Statement statement) {
        Object key = ConnectionManager.getDefaultKey();
        synchronized (ActiveStatements.LOCK) {
            Set<Statement> statementSet = statementsMap.get(key);
            if (statementSet == null) {
                return;
            }

            statementSet.remove(statement);
            if (statementSet.isEmpty()) {
                statementsMap.remove(key);
            }
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Remover todos los <i>Statement</i> para la clave especificada.
     *
     * @param key La clave.
     */
    public static void clearStatements(Object key) {
        synchronized (ActiveStatements.LOCK) {
            // Drops the statements without cancelling them.
            statementsMap.remove(key);
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Remover todos los <i>Statement</i> para la clave por defecto,
     * {@link ConnectionManager#getDefaultKey()}.
     */
    public static void clearStatements() {
        Object key = ConnectionManager.getDefaultKey();
        synchronized (ActiveStatements.LOCK) {
            statementsMap.remove(key);
            ActiveStatements.LOCK.notifyAll();
        }
    }

    /**
     * Remover todos los <i>Statement</i> de todas las claves.
     */
    public static void clearAll() {
        synchronized (ActiveStatements.LOCK) {
            statementsMap.clear();
            ActiveStatements.LOCK.notifyAll();
        }
    }
}
