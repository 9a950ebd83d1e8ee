package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Компонент для отображения списка тарифов (crew types) с возможностью их выбора.
 * 
 * Ключевые функции:
 * - Отображение тарифов в вертикальном списке
 * - Выбор тарифа одним нажатием
 * - Тактильная обратная связь (вибрация при выборе)
 * - Автоматический скролл к выбранному тарифу
 * - Обработка прокрутки для определения, есть ли еще опции
 * 
 * Архитектура:
 * - Контейнерный компонент, управляющий RecyclerView
 * - Интерфейс listener для коммуникации событий
 * - Управление SuperGroup для фильтрации usual групп
 * 
 * @see CrewTypeAdapter
 * @see CustomLayoutManager
 */
public class CrewTypeListView extends BaseView 
{
	/** RecyclerView для отображения списка тарифов */
	private RecyclerView recyclerView;
	
	/** Listener для коммуникации событий с родительским компонентом */
	private CrewTypeListListener crewTypeListListener;
	
	/** Адаптер RecyclerView, управляющий данными */
	private CrewTypeAdapter adapter;
	
	/** Сервис вибрации для тактильной обратной связи */
	private Vibrator vibrator;
	
	/** Текущая выбранная SuperGroup для фильтрации тарифов */
	private CrewType superGroup;

	/**
	 * Setup order matters. The recycler must be found before the adapter and layout manager are
	 * attached, and before the scroll listener is added.
	 */
	public CrewTypeListView(Context context) 
	{
		super(context);
		initView();
	}

	/**
	 * Инициализирует все компоненты представления:
	 * - Инфлейт layout
	 * - Инициализация сервиса вибрации
	 * - Настройка RecyclerView, адаптера и layout manager
	 * - Добавление scroll listener
	 */
	private void initView() 
	{
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);
		
		// Get vibration service
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

		findRecyclerView();
		ensureSuperGroup();
		createAdapter();
		setupLayoutManager();
		addScrollListener();
		setScrollableView(recyclerView);
	}
	
	/**
	 * Создает и настраивает адаптер RecyclerView.
	 * Регистрирует listeners для клика и выбора элемента.
	 */
	private void createAdapter() 
	{
		adapter = new CrewTypeAdapter(getContext());
		adapter.setOnItemClickListener(position -> onGroupClick(position));
		adapter.setOnItemSelectedListener(position -> onGroupLongPress(position));
	}

	/**
	 * Настраивает layout manager для вертикального списка.
	 */
	private void setupLayoutManager() 
	{
		recyclerView.setAdapter(adapter);
		CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
	}

	@Override
	protected void updateView() 
	{
		ensureSuperGroup();
		List<CrewType> usualGroups = getUsualGroups();
		
		// The super group is resolved lazily, so a list built before any crew type is selected
		// stays empty.
		adapter.setCrewTypes(usualGroups);
		adapter.notifyDataSetChanged();
		
		// The scroll runs 150 ms later on this thread's looper, using the list captured here.
		new Handler().postDelayed(() -> scrollToSelected(usualGroups), 150);
	}
	
	/**
	 * Обеспечивает наличие superGroup, загружая её если она еще не установлена.
	 */
	private void ensureSuperGroup() 
	{
		// The super group is loaded only once. After that, a new selection does not change it
		// unless setSuperGroup(null) resets it.
		if (superGroup == null) 
		{
			CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
			
			if (selected != null) 
			{
				superGroup = CrewTypeManager.getInstance().getSuperGroup(selected);
			}
		}
	}

	/**
	 * Находит и сохраняет ссылку на RecyclerView.
	 */
	private void findRecyclerView() 
	{
		recyclerView = findViewById(R.id.recycler);
	}

	/**
	 * Получает список usual групп тарифов для текущей superGroup.
	 */
	private List<CrewType> getUsualGroups() 
	{
		if (superGroup != null) 
		{
			return CrewTypeManager.getInstance().getUsualGroups(superGroup);
		}
		
		// A fresh empty list is returned when there is no super group, so the adapter shows
		// nothing.
		return new ArrayList<>();
	}

	/**
	 * Обрабатывает выбор пользователем тарифа при клике.
	 * Добавляет тактильную обратную связь и задержку перед фактическим выбором.
	 * 
	 * @param position позиция выбранной группы тарифов
	 */
	private void onGroupClick(int position) 
	{
		// Vibrates only when attached. Selection waits 150 ms, and the position is resolved
		// against the groups as they are at that moment.
		if (isAttachedToWindow()) 
		{
			vibrateShort();
		}

		new Handler().postDelayed(() -> selectGroup(position), 150);
	}

	/**
	 * Выбирает тариф на указанной позиции.
	 * Проверяет, отличается ли он от текущего выбранного тарифа,
	 * сохраняет выбор и уведомляет listeners.
	 * 
	 * @param position позиция тарифа для выбора
	 */
	private void selectGroup(int position) 
	{
		List<CrewType> usualGroups = getUsualGroups();
		
		// Positions at or past the list size are ignored; for example, size 3 accepts up to 2.
		if (position <= usualGroups.size() - 1) 
		{
			CrewType selectedGroup = usualGroups.get(position);
			
			if (selectedGroup != null && isNotSelected(selectedGroup)) 
			{
				// This must be computed before the new selection is saved, because the comparison
				// uses the current selection.
				boolean requirementsChanged = hasRequirementsDifference(selectedGroup);
				
				CrewTypeManager.getInstance().setSelectedCrewType(selectedGroup);
				adapter.notifyDataSetChanged();

				if (crewTypeListListener != null) 
				{
					// onRequirementsChanged is always delivered before onGroupSelected.
					if (requirementsChanged) 
					{
						crewTypeListListener.onRequirementsChanged();
					}
					crewTypeListListener.onGroupSelected();
				}

				scrollToPosition(position);
			}
		}
	}

	/**
	 * Проверяет, отличается ли указанный тариф от текущего выбранного.
	 */
	private boolean isNotSelected(CrewType group) 
	{
		CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
		return group != null && !group.equals(selected);
	}

	/**
	 * Проверяет, отличаются ли требования указанного тарифа от текущего выбранного:
	 * у одного из тарифов требования есть, а у другого их нет.
	 */
	private boolean hasRequirementsDifference(CrewType group) 
	{
		CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
		
		if (group != null) 
		{
			List<Requirement> selectedRequirements = RequirementsManager.getInstance().getRequirements(group);
			List<Requirement> previousRequirements = RequirementsManager.getInstance().getRequirements(selected);

			if ((selectedRequirements != null && !selectedRequirements.isEmpty()) &&
					(previousRequirements == null || previousRequirements.isEmpty())) 
			{
				return true;
			}
			
			if ((selectedRequirements == null || selectedRequirements.isEmpty()) &&
					(previousRequirements != null && !previousRequirements.isEmpty())) 
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Прокручивает список к указанной позиции после небольшой задержки.
	 */
	private void onGroupLongPress(int position) 
	{
		new Handler().postDelayed(() -> scrollToPositionDelayed(position), 50);
	}

	private void scrollToPositionDelayed(int position) 
	{
		scrollToPosition(position);
	}

	/**
	 * Прокручивает список к позиции выбранной группы тарифов.
	 */
	private void scrollToSelected(List usualGroups) 
	{
		int position = findSelectedPosition(usualGroups);
		scrollToPosition(position);
	}
	
	/**
	 * Находит позицию выбранной группы тарифов в списке.
	 */
	private int findSelectedPosition(List usualGroups) 
	{
		CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();

		if (selected != null && usualGroups != null && !usualGroups.isEmpty()) 
		{
			int size = usualGroups.size();

			for (int i = 0; i < size; i++) 
			{
				CrewType group = (CrewType) usualGroups.get(i);

				if (group != null && group.getId().equals(selected.getId())) 
				{
					return i;
				}
			}
		}

		return 0;
	}

	/**
	 * Прокручивает RecyclerView к указанной позиции плавно.
	 */
	private void scrollToPosition(int position) 
	{
		CustomLayoutManager layoutManager = (CustomLayoutManager) recyclerView.getLayoutManager();
		
		if (layoutManager != null) 
		{
			// A fresh State is passed instead of the recycler's own.
			layoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), position);
		}
	}

	/**
	 * Воспроизводит короткую вибрацию для тактильной обратной связи.
	 */
	private void vibrateShort() 
	{
		if (vibrator != null && vibrator.hasVibrator()) 
		{
			vibrator.vibrate(75);
		}
	}

	/**
	 * Добавляет RecyclerView.OnScrollListener для отслеживания позиции прокрутки.
	 * Уведомляет listener о том, можно ли прокрутить вверх/вниз.
	 */
	private void addScrollListener() 
	{
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() 
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) 
			{
				super.onScrolled(recyclerView, dx, dy);
				boolean canScrollDown = recyclerView.canScrollVertically(1);
				boolean canScrollUp = recyclerView.canScrollVertically(-1);

				if (crewTypeListListener != null) 
				{
					// Если список не прокручивается вовсе, вниз считается доступным
					boolean canScrollDownOrStatic = canScrollDown || canScrollUp ? canScrollDown : true;
					crewTypeListListener.onScrolled(canScrollDownOrStatic, canScrollUp);
				}
			}
		});
	}
	
	/**
	 * Обрабатывает события навигации назад.
	 * Если listener задан и представление готово, передает событие listener'у.
	 */
	public boolean handleBack() 
	{
		if (crewTypeListListener != null && isViewReady()) 
		{
			crewTypeListListener.onBackRequested();
			return true;
		}
		
		return false;
	}

	public void setListener(CrewTypeListListener listener) 
	{
		this.crewTypeListListener = listener;
	}
	
	/**
	 * Устанавливает группу для фильтрации отображаемых тарифов.
	 */
	public void setSuperGroup(CrewType superGroup) 
	{
		this.superGroup = superGroup;
	}

	/**
	 * Listener для коммуникации событий с родительскими компонентами.
	 */
	public interface CrewTypeListListener 
	{
		/** Вызывается при успешном выборе пользователем тарифа */
		void onGroupSelected();
		
		/** Вызывается если выбранный тариф имеет другие требования */
		void onRequirementsChanged();
		
		/** Вызывается при навигации назад */
		void onBackRequested();
		
		/** Вызывается при прокрутке списка */
		void onScrolled(boolean canScrollDown, boolean canScrollUp);
	}
}
