package com.solrodor.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * OrmLite helper that owns the single SQLite file. onCreate builds the schema at the current
 * version for new installs, and onUpgrade replays the numbered steps for older files. Both paths
 * must end at the same schema.
 */
public class HekaModel  extends OrmLiteSqliteOpenHelper {

    private static final String TAG = HekaModel.class.getSimpleName();
    // name of the database file
    private static final String DATABASE_NAME = "HekaModel.sqlite";

    //        1: initial version
    private static final int DATABASE_VERSION = 17;
    //        2: added 'group' field to user table
    //        3: added 'address' field to device table
    //        4: added event table, added 'event_id' field to attendance table
    //        5: added stat, ranking, and personalranking tables
    //        6: added companyName and jobTitle to user table
    //        7: added ticketCode and ticket tables
    //        8: added startTime and eventStart to event table
    //        9: added message table
    //        10: added customLabels string field plus 5 additional custom string fields to user table
    //        11: added boosters field to ticketcode table and booster field to ticket table
    //        12: added theme table, added activationCode, current and priority fields to event table
    //        13: added eventSwitchMode field to theme table
    //        14: added twitter fields to ticketcode table
    //        15: added ssoConfig table
    //        16: added twitterTicketCode and twitterButtonImage fields to theme table
    //        17: added Meditation Ticket Code and Text to theme table
    // any time you make changes to your database objects, you may have to increase the database version

    // the DAO object we use to access the user table
    private Dao<User, Integer> userDao = null;

    // the DAO object we use to access the attendance table
    private Dao<Attendance, Integer> attendanceDao = null;

    // the DAO object we use to access the device table
    private Dao<Device, Integer> deviceDao = null;

    // the DAO object we use to access the stepsBlock table
    private Dao<StepsBlock, Integer> stepsBlockDao = null;

    // the DAO object we use to access the event table
    private Dao<Event, Integer> eventDao = null;

    // the DAO object we use to access the stat table
    private Dao<Stat, Integer> statDao = null;

    // the DAO object we use to access the ranking table
    private Dao<Ranking, Integer> rankingDao = null;

    // the DAO object we use to access the personalRanking table
    private Dao<PersonalRanking, Integer> personalRankingDao = null;

    // the DAO object we use to access the ticketCode table
    private Dao<TicketCode, Integer> ticketCodeDao = null;

    // the DAO object we use to access the ticket table
    private Dao<Ticket, Integer> ticketDao = null;

    // the DAO object we use to access the message table
    private Dao<Message, Integer> messageDao = null;

    // the DAO object we use to access the theme  table
    private Dao<Theme, Integer> themeDao = null;

    // the DAO object we use to access the ssoConfig table
    private Dao<SsoConfig, Integer> ssoConfigDao = null;

    public HekaModel(Context context) {
        // null selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.i(TAG, "Model initialized");
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // A new install never passes through onUpgrade, so every table must be created here. An
        // SQLException is only logged. The open still finishes and records the version, so this
        // method is not called again for the same file.
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Attendance.class);
            TableUtils.createTable(connectionSource, Device.class);
            TableUtils.createTable(connectionSource, StepsBlock.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Stat.class);
            TableUtils.createTable(connectionSource, Ranking.class);
            TableUtils.createTable(connectionSource, PersonalRanking.class);
            TableUtils.createTable(connectionSource, TicketCode.class);
            TableUtils.createTable(connectionSource, Ticket.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Theme.class);
            TableUtils.createTable(connectionSource, SsoConfig.class);
            Log.i(TAG, "Tables created");
        } catch (SQLException e) {
            Log.e(TAG, "Error creating database", e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only oldVersion is tested. Every step up to version 17 runs whatever newVersion is, so
        // this method never stops at an intermediate version.
        Log.v(TAG, "Check if upgrade needed from " + oldVersion + " to " + newVersion);
        // These are plain ifs, not else-ifs. Each step runs when the file is older than its
        // version, in ascending order, so a file at version 9 runs steps 10 through 17. Each step
        // catches its own SQLException: a failed step is logged and the next one still runs, but
        // within a step a failure skips that step's remaining statements. Rows that already exist
        // get NULL in each added column.
        if(oldVersion < 2) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 2");
                Dao<User, Integer> userDao = getUserDao();
                // group is an SQL keyword, so the column name is quoted to be accepted.
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'group' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v2",e);
            }
        }
        if(oldVersion < 3) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 3");
                Dao<Device, Integer> deviceDao  = getDeviceDao();
                deviceDao.executeRaw("ALTER TABLE 'device' ADD COLUMN 'address' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v3",e);
            }
        }
        if(oldVersion < 4) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 4");
                // TableUtils.createTable builds the table from the class as it is now, not as it
                // was at this version. If the class already has a column that a later step adds
                // with ALTER, that ALTER fails with a duplicate column error, which that step's
                // catch only logs.
                TableUtils.createTable(connectionSource, Event.class);
                Dao<Attendance, Integer> attendanceDao  = getAttendanceDao();
                attendanceDao.executeRaw("ALTER TABLE 'attendance' ADD COLUMN 'event_id' INTEGER;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v4",e);
            }
        }
        if(oldVersion < 5) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 5");
                TableUtils.createTable(connectionSource, Stat.class);
                TableUtils.createTable(connectionSource, Ranking.class);
                TableUtils.createTable(connectionSource, PersonalRanking.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v5",e);
            }
        }
        if(oldVersion < 6) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 6");
                Dao<User, Integer> userDao = getUserDao();
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'companyName' VARCHAR;");
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'jobTitle' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v6",e);
            }
        }
        if(oldVersion < 7) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 7");
                TableUtils.createTable(connectionSource, TicketCode.class);
                TableUtils.createTable(connectionSource, Ticket.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v7",e);
            }
        }
        if(oldVersion < 8) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 8");
                Dao<Event, Integer> eventDao  = getEventDao();
                eventDao.executeRaw("ALTER TABLE 'event' ADD COLUMN 'eventStart' DATETIME;");
                eventDao.executeRaw("ALTER TABLE 'event' ADD COLUMN 'startTime' DATETIME;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v8",e);
            }
        }
        if(oldVersion < 9) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 9");
                TableUtils.createTable(connectionSource, Message.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v9",e);
            }
        }
        if(oldVersion < 10) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 10");
                Dao<User, Integer> userDao = getUserDao();
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom1' VARCHAR;");
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom2' VARCHAR;");
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom3' VARCHAR;");
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom4' VARCHAR;");
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom5' VARCHAR;");
                userDao.executeRaw("ALTER TABLE 'user' ADD COLUMN 'customLabels' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v10",e);
            }
        }
        if(oldVersion < 11) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 11");
                Dao<TicketCode, Integer> ticketCodeDao  = getTicketCodeDao();
                ticketCodeDao.executeRaw("ALTER TABLE 'ticketcode' ADD COLUMN 'boosters' VARCHAR;");
                Dao<Ticket, Integer> ticketDao  = getTicketDao();
                ticketDao.executeRaw("ALTER TABLE 'ticket' ADD COLUMN 'booster' INTEGER;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v11",e);
            }
        }
        if(oldVersion < 12) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 12");
                // Theme is created here and steps 13, 16 and 17 add columns to it, so those steps
                // must stay after this one.
                TableUtils.createTable(connectionSource, Theme.class);
                Dao<Event, Integer> eventDao  = getEventDao();
                eventDao.executeRaw("ALTER TABLE 'event' ADD COLUMN 'activationCode' VARCHAR;");
                eventDao.executeRaw("ALTER TABLE 'event' ADD COLUMN 'current' INTEGER;");//Boolean field
                eventDao.executeRaw("ALTER TABLE 'event' ADD COLUMN 'priority' INTEGER;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v12",e);
            }
        }
        if(oldVersion < 13) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 13");
                Dao<Theme, Integer> themeDao  = getThemeDao();
                themeDao.executeRaw("ALTER TABLE 'theme' ADD COLUMN 'eventSwitchMode' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v13",e);
            }
        }
        if(oldVersion < 14) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 14");
                Dao<Event, Integer> eventDao  = getEventDao();
                // executeRaw is not limited to the DAO's own table. The event DAO only supplies
                // the connection for these ticketcode statements.
                eventDao.executeRaw("ALTER TABLE 'ticketcode' ADD COLUMN 'twitterHandle' VARCHAR;");
                eventDao.executeRaw("ALTER TABLE 'ticketcode' ADD COLUMN 'twitterHashtag' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v14",e);
            }
        }
        if(oldVersion < 15) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 15");
                TableUtils.createTable(connectionSource, SsoConfig.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v15",e);
            }
        }
        if(oldVersion < 16) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 16");
                Dao<Theme, Integer> themeDao  = getThemeDao();
                themeDao.executeRaw("ALTER TABLE 'theme' ADD COLUMN 'twitterTicketCode' VARCHAR;");
                themeDao.executeRaw("ALTER TABLE 'theme' ADD COLUMN 'twitterButtonImage' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v16",e);
            }
        }
        if(oldVersion < 17) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 17");
                Dao<Theme, Integer> themeDao  = getThemeDao();
                themeDao.executeRaw("ALTER TABLE 'theme' ADD COLUMN 'meditationTicketCode' VARCHAR;");
                themeDao.executeRaw("ALTER TABLE 'theme' ADD COLUMN 'meditationText' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v17",e);
            }
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our User class. It will create it or just give the cached
     * value.
     */
    public Dao<User, Integer> getUserDao() {
        // Creates the DAO lazily and caches it. If getDao throws, the error is logged, null is
        // returned and the next call tries again, so callers can receive null.
        if (userDao == null) {
            try {
                userDao = getDao(User.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return userDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our Attendance class. It will create it or just give the cached
     * value.
     */
    public Dao<Attendance, Integer> getAttendanceDao() {
        if (attendanceDao == null) {
            try {
                attendanceDao = getDao(Attendance.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return attendanceDao;
    }

    /**
     * This and the getters below use the same lazy caching as getUserDao: null after a logged
     * failure, retried on the next call.
     */
    public Dao<Event, Integer> getEventDao() {
        if (eventDao == null) {
            try {
                eventDao = getDao(Event.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return eventDao;
    }

    public Dao<Device, Integer> getDeviceDao() {
        if (deviceDao == null) {
            try {
                deviceDao = getDao(Device.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return deviceDao;
    }

    public Dao<StepsBlock, Integer> getStepsBlockDao() {
        if (stepsBlockDao == null) {
            try {
                stepsBlockDao = getDao(StepsBlock.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return stepsBlockDao;
    }

    public Dao<Stat, Integer> getStatDao() {
        if (statDao == null) {
            try {
                statDao = getDao(Stat.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return statDao;
    }

    public Dao<Ranking, Integer> getRankingDao() {
        if (rankingDao == null) {
            try {
                rankingDao = getDao(Ranking.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return rankingDao;
    }

    public Dao<PersonalRanking, Integer> getPersonalRankingDao() {
        if (personalRankingDao == null) {
            try {
                personalRankingDao = getDao(PersonalRanking.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return personalRankingDao;
    }

    public Dao<TicketCode, Integer> getTicketCodeDao() {
        if (ticketCodeDao == null) {
            try {
                ticketCodeDao = getDao(TicketCode.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return ticketCodeDao;
    }

    public Dao<Ticket, Integer> getTicketDao() {
        if (ticketDao == null) {
            try {
                ticketDao = getDao(Ticket.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return ticketDao;
    }

    public Dao<Message, Integer> getMessageDao() {
        if (messageDao == null) {
            try {
                messageDao = getDao(Message.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return messageDao;
    }

    public Dao<Theme, Integer> getThemeDao() {
        if (themeDao == null) {
            try {
                themeDao = getDao(Theme.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return themeDao;
    }

    public Dao<SsoConfig, Integer> getSsoConfigDao() {
        if (ssoConfigDao == null) {
            try {
                ssoConfigDao = getDao(SsoConfig.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao",e);
            }
        }
        return ssoConfigDao;
    }
}
